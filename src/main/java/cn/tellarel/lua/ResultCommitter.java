/*
 * Runs the manager's commit script for one control info on its own thread, serializing the result
 * object to JSON text only when the thread runs.
 */
package cn.tellarel.lua;

import org.json.JSONObject;

/** Commits a script's result through postserver.lua. */
final class ResultCommitter extends Thread {
    final LuaScriptManager manager;
    final LuaControlInfo controlInfo;
    final JSONObject object;

    ResultCommitter(LuaScriptManager manager, LuaControlInfo controlInfo, JSONObject object) {
        this.manager = manager;
        this.controlInfo = controlInfo;
        this.object = object;
    }

    @Override
    public void run() {
        manager.runCommitScript(controlInfo, object.toString());
    }
}
