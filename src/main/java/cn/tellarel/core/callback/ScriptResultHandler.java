package cn.tellarel.core.callback;

import cn.tellarel.lua.ScriptResult;

/** Handed in by the caller of runScriptSyncWithCommit: says whether a site's result changed its data. */
public interface ScriptResultHandler {
    /**
     * siteName is the site whose script gave result.
     */
    boolean handleResult(String siteName, ScriptResult result);
}
