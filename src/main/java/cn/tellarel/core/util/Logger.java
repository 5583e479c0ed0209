/*
 * Sends debug messages to the Android log under the caller's tag.
 */
package cn.tellarel.core.util;

import android.util.Log;

public final class Logger {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
