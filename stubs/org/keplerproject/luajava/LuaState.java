/*
 * Stand-in for LuaJava, which is native and not served: a Lua state backed by LuaJ's globals.
 * As in LuaJava, LdoString and LdoFile answer 0, or 1 on an error, and luajava.bindClass finds the
 * app's own classes.
 */
package org.keplerproject.luajava;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.luaj.vm2.lib.jse.LuajavaLib;

public class LuaState {
    private Globals globals;

    public void openLibs() {
        globals = JsePlatform.standardGlobals();
        globals.load(new AppLuajavaLib());
    }

    /** luajava.bindClass and newInstance look in the app's class loader. */
    public static class AppLuajavaLib extends LuajavaLib {
        @Override
        protected Class classForName(String name) throws ClassNotFoundException {
            return Class.forName(name, true, LuaState.class.getClassLoader());
        }
    }

    public int LdoString(String chunk) {
        try {
            globals.load(chunk).call();
            return 0;
        } catch (LuaError e) {
            // The message is dropped here; LuaJava leaves it on the Lua stack.
            return 1;
        }
    }

    public int LdoFile(String path) {
        try {
            globals.loadfile(path).call();
            return 0;
        } catch (LuaError e) {
            return 1;
        }
    }

    public LuaObject getLuaObject(String name) {
        return new LuaObject(globals.get(name));
    }

    public void close() {
        globals = null;
    }
}
