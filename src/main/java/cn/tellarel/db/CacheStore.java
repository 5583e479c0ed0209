/*
 * Wraps one private SharedPreferences file as a string store. Byte arrays are kept as Base64 text,
 * and a prefix dump lists related keys for inspection.
 */
package cn.tellarel.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;

/** The app's key store. */
public final class CacheStore {
    private final SharedPreferences prefs;

    private CacheStore(Context context) {
        prefs = context.getSharedPreferences("cache_store", Context.MODE_PRIVATE);
    }

    public static CacheStore getInstance(Context context) {
        // Each call builds a new wrapper, but every wrapper reads and writes the same preferences
        // file.
        return new CacheStore(context);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so once this returns a later read through any wrapper sees
        // the value.
        prefs.edit().putString(key, value).commit();
    }

    public byte[] getBytes(String key) {
        String value = getString(key);
        // An absent key gives null rather than an empty array.
        return value == null ? null : Base64.decode(value, Base64.DEFAULT);
    }

    public void putBytes(String key, byte[] value) {
        putString(key, Base64.encodeToString(value, Base64.DEFAULT));
    }

    // every entry whose key starts with prefix, one "key=value" a line
    public String dumpWithPrefix(String prefix) {
        StringBuilder dump = new StringBuilder();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                // Values are printed with their own toString, so entries that are not strings
                // appear as well.
                dump.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
        }
        return dump.toString();
    }
}
