/*
 * An empty marker interface with no methods to implement.
 */
package cn.tellarel.lua;

public interface LuaScriptListener {
}
