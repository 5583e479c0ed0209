/*
 * Stand-in for the Cocos2d-x engine's helper: the engine is not rebuilt. It holds the members the app
 * calls (writable path, the engine's key store, Wi-Fi MAC, app version) and takes what the app tells
 * the game's native UI, which no native library can receive here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.net.wifi.WifiManager;

public class Cocos2dxHelper {
    private static Context context;
    /** The last outcome of a custom TV source import that the native UI was told of. */
    public static int lastImportLiveStationDone;

    public static void init(Context activity) {
        context = activity.getApplicationContext();
    }

    public static String getCocos2dxWritablePath() {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getStringForKey(String key, String defaultValue) {
        return context.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static String getWifiMacAddress() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    public static String getAppVersion() throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static void importLiveStationDone(int result) {
        lastImportLiveStationDone = result;
    }
}
