/* Stand-in for LuaJava, which is native and not served: it hands the Lua work on to LuaJ. */
package org.keplerproject.luajava;

public final class LuaStateFactory {
    public static LuaState newLuaState() {
        return new LuaState();
    }
}
