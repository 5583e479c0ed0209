/* Stand-in for LuaJava, which is native and not served: a Lua error in a call. */
package org.keplerproject.luajava;

public class LuaException extends Exception {
    public LuaException(String message) {
        super(message);
    }
}
