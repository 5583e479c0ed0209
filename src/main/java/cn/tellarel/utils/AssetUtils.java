/*
 * Copies files out of the app's assets into a folder, reporting success as a boolean instead of
 * throwing.
 */
package cn.tellarel.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class AssetUtils {
    /** Copies each file of the asset folder assetDir into destDir. */
    public static boolean copyAssetDir(Context context, String assetDir, String destDir) {
        try {
            // Copying stops at the first failed file, and the files already copied stay in place.
            // An empty asset folder copies nothing and returns true.
            for (String name : context.getAssets().list(assetDir)) {
                if (!copyAssetFile(context, assetDir, name, destDir)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyAssetFile(Context context, String assetDir, String name, String destDir) {
        try (InputStream in = context.getAssets().open(assetDir + "/" + name);
             FileOutputStream out = new FileOutputStream(new File(destDir, name))) {
            out.write(in.readAllBytes());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
