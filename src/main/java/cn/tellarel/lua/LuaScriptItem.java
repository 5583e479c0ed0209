/*
 * Describes one known script. Both constructors derive path from the manager's script folder and
 * the script name, so the file location follows the name.
 */
package cn.tellarel.lua;

import java.io.File;

/** One script the app knows, stored as JSON; path is its file in the script folder. */
final class LuaScriptItem {
    String source;
    String scriptName;
    long mtime;
    boolean encrypted;
    int type;
    String downloadUrl;
    String path;

    LuaScriptItem(LuaScriptManager manager, String source, String scriptName, long mtime, boolean encrypted, int type) {
        // downloadUrl is left null.
        this(manager, source, scriptName, mtime, encrypted, type, null);
    }

    LuaScriptItem(LuaScriptManager manager, String source, String scriptName, long mtime, boolean encrypted, int type, String downloadUrl) {
        this.source = source;
        this.scriptName = scriptName;
        this.mtime = mtime;
        this.encrypted = encrypted;
        this.type = type;
        this.downloadUrl = downloadUrl;
        // This reads the manager's context, so the manager must hold its context before any item
        // is built. For example, script a.lua in folder /data/x/luascript gives
        // /data/x/luascript/a.lua.
        this.path = new File(LuaScriptManager.getScriptDir(manager.context), scriptName).getAbsolutePath();
    }

    @Override
    public String toString() {
        return "LuaScriptItem{source=" + source + ", scriptName=" + scriptName + ", mtime=" + mtime
                + ", encrypted=" + encrypted + ", type=" + type + ", downloadUrl=" + downloadUrl + ", path=" + path + "}";
    }
}
