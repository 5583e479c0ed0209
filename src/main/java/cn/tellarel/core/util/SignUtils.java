/*
 * Small string and device helpers: a null-or-empty check, an MD5 hex digest and the device's
 * Android ID.
 */
package cn.tellarel.core.util;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class SignUtils {
    public static boolean isNotEmpty(String str) {
        return str != null && str.length() > 0;
    }

    public static String md5(String str) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
        // Signum 1 keeps the number positive and %032x pads leading zeros, so the digest is always
        // 32 lowercase hex characters.
        return String.format("%032x", new BigInteger(1, digest));
    }

    // the device's own id, a part of each heartbeat's signature
    public static String getDeviceKey(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
