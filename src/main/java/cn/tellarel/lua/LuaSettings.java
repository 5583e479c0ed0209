package cn.tellarel.lua;

final class LuaSettings {
    /**
     * Not final, so it can be changed while the app runs; on by default.
     */
    static boolean updateEnabled = true;
    // the debug server is not on this machine: it stays off
    static final boolean debug = false;
}
