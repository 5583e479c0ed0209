/*
 * Keeps downloaded segments in a small in-memory map of at most four entries, and writes each one
 * to a tsid_N file unless that file already exists. getStream serves from memory first, then from
 * the file. removeSegment frees memory after TsRequestHandler has handed a segment out. The
 * methods are synchronized so download threads and server threads don't interleave.
 */
package cn.tellarel.buffer;

import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class SegmentCache {
    private static SegmentCache instance;
    private int lastWriteIndex = -1;
    private boolean[] writeStatus = null;
    private SparseArray<byte[]> buffers = new SparseArray<>();

    public static SegmentCache getInstance() {
        if (instance == null) {
            instance = new SegmentCache();
        }
        return instance;
    }

    /**
     * Each call returns a fresh ByteArrayInputStream, so buffered bytes can be served more than
     * once. It returns null when neither memory nor file has the segment, which makes the caller
     * download it.
     */
    public final synchronized InputStream getStream(int index) {
        byte[] data = buffers.get(index);
        if (data != null) {
            return new ByteArrayInputStream(data);
        }
        String path = DownloadManager.getCacheRoot();
        File file = new File(path, "cloudboxCache/" + DownloadManager.getInstance().cacheKey + "/tsid_" + index);
        if (file.exists()) {
            Log.e("XSL", "load save file:" + index);
            try {
                return new FileInputStream(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final synchronized void saveSegment(int index, byte[] data) {
        // With four segments already buffered, the new one goes only to disk, and a later
        // getStream reads it from the file.
        if (buffers.size() < 4) {
            buffers.append(index, data);
        }
        String path = DownloadManager.getCacheRoot();
        File file = new File(path, "cloudboxCache/" + DownloadManager.getInstance().cacheKey + "/tsid_" + index);
        if (!file.exists()) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(data);
                fileOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                StateFlags.check(false);
            }
            Log.e("XSL", "save ts file:" + index);
        }
        if (writeStatus != null) {
            writeStatus[index] = true;
        }
        lastWriteIndex = index;
    }

    public final synchronized void removeSegment(int index) {
        Log.e("XSL", "remove buffer:" + index);
        byte[] data = buffers.get(index);
        if (data != null) {
            buffers.remove(index);
        } else if (buffers.size() >= 4) {
            // evict the lowest buffered index
            int minIndex = 9999;
            // Example: with 5, 7, 8 and 9 buffered and index 3 not buffered, 5 is evicted, freeing
            // a slot for saveSegment.
            for (int i = 0; i < buffers.size(); i++) {
                int key = buffers.keyAt(i);
                if (key < minIndex) {
                    minIndex = key;
                }
            }
            buffers.remove(minIndex);
        }
    }
}
