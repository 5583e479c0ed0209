/*
 * Background thread that copies every bundled script under assets lua/luaScripts into the script
 * directory, then sets LUA_SCRIPTS_INSTALLED and starts the owner's update check.
 */
package cn.tellarel.lua;

import java.io.File;

import cn.tellarel.core.util.Logger;
import cn.tellarel.db.CacheStore;
import cn.tellarel.utils.AssetUtils;

final class ScriptInstaller extends Thread
{
    final LuaScriptManager owner;

    ScriptInstaller(LuaScriptManager manager) {
        owner = manager;
    }

    @Override
    public final void run() 
    {
        super.run();

        File scriptDir = LuaScriptManager.getScriptDir(owner.context);

        boolean ret = AssetUtils.copyAssetDir(owner.activity, "lua/luaScripts", scriptDir.getAbsolutePath());

        // After a failed copy the flag stays unset, so the next init2 runs the install again.
        if (ret) {
            CacheStore.getInstance(owner.context).putString("LUA_SCRIPTS_INSTALLED", "1");
            Logger.debug(LuaScriptManager.TAG, "installLuaScripts() success.");

            // check update
            owner.checkUpdateAllScripts();
        }
    }
}
