/* Stand-in for LuaJava, which is native and not served: a Lua value, called through LuaJ. */
package org.keplerproject.luajava;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

public class LuaObject {
    private final LuaValue value;

    LuaObject(LuaValue value) {
        this.value = value;
    }

    public Object[] call(Object[] args, int nres) throws LuaException {
        LuaValue[] luaArgs = new LuaValue[args.length];
        for (int i = 0; i < args.length; i++) {
            luaArgs[i] = CoerceJavaToLua.coerce(args[i]);
        }
        try {
            Varargs results = value.invoke(luaArgs);
            Object[] objects = new Object[nres];
            for (int i = 0; i < nres; i++) {
                objects[i] = CoerceLuaToJava.coerce(results.arg(i + 1), Object.class);
            }
            return objects;
        } catch (LuaError e) {
            throw new LuaException(e.getMessage());
        }
    }
}
