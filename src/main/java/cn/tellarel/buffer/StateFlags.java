package cn.tellarel.buffer;

import android.util.Log;

import cn.tellarel.network.http.client.Downloader;

/**
 * check logs an error when its condition is false and otherwise does nothing; loading the class
 * also creates and inits a Downloader.
 */
public final class StateFlags {
    public static boolean enabled = false;
    private static Downloader loader = new Downloader();
    public static boolean verbose = false;

    static {
        loader.init();
    }

    public static void check(boolean flag) {
        if (!flag) {
            Log.e("fuck you", "twice");
        }
    }
}
