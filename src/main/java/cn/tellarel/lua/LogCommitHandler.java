/*
 * Answers the Lua manager's log commit by writing the server's reply to the debug log; failures
 * fall back to the base handler's stack trace.
 */
package cn.tellarel.lua;

import cn.tellarel.core.util.Logger;
import cn.tellarel.lua.http.HttpResponseHandler;

final class LogCommitHandler extends HttpResponseHandler {
    final LuaScriptManager manager;

    LogCommitHandler(LuaScriptManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(String answer) {
        Logger.debug(LuaScriptManager.TAG, "commitLuaLog() answer: " + answer);
    }
}
