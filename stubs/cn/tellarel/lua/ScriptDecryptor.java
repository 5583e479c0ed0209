/*
 * Stand-in for the decryptor of encrypted Lua scripts. Those scripts are resources the app hides from a
 * reader, so this decodes nothing: decryptFile always answers null and lastError says why. The manager
 * then takes its decrypt-error path (status 17, log code 37).
 */
package cn.tellarel.lua;

final class ScriptDecryptor {
    static String lastError;

    static String decryptFile(String path) {
        lastError = "encrypted scripts are not decoded here: " + path;
        return null;
    }
}
