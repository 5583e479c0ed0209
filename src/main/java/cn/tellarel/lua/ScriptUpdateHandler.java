/*
 * Handles the answer to the script update check. For each listed item it asks the manager whether
 * the local copy needs updating and, if so, hands the full entry over.
 */
package cn.tellarel.lua;

import cn.tellarel.core.util.Logger;
import cn.tellarel.lua.http.HttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the server's script list: items as in conf.json, each with its download URL. */
final class ScriptUpdateHandler extends HttpResponseHandler {
    final LuaScriptManager manager;

    ScriptUpdateHandler(LuaScriptManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String answer) {
        Logger.debug(LuaScriptManager.TAG, "checkscript: " + answer);
        // A missing key or malformed JSON aborts the rest of the loop, so items after a bad entry
        // are skipped.
        try {
            JSONArray items = new JSONObject(answer).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String script = item.getString("script");
                long mtime = item.getLong("mtime");
                boolean encrypt = item.getBoolean("encrypt");
                // source, download and type are read only for items that need updating.
                if (manager.needsUpdate(script, mtime, encrypt)) {
                    manager.updateOrStoreScript(item.getString("source"), script, mtime, encrypt, item.getString("download"), item.getInt("type"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
