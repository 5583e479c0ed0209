/*
 * Runs segment downloads one task at a time, tracked in current, with later requests waiting in a
 * FIFO queue. pullData joins a running task for the same index or queues a new one, starting it
 * when idle. onTaskFinished saves the finished bytes. It then starts the next queued task or, with
 * auto download on, prefetches the first segment after the playing one that has no cache file.
 */
package cn.tellarel.buffer;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

import org.cocos2dx.lib.Cocos2dxHelper;

public final class DownloadManager {
    private static DownloadManager instance;
    public String cacheKey = "";
    private static int counter = 0;
    private int curPlayId = -1;
    boolean autoDownload = false;
    DownloadTask current = null;
    private Queue<DownloadTask> queue = new LinkedList<>();

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Uses external storage when its state is "mounted", otherwise the Cocos2d-x writable path;
     * cache files live under cloudboxCache/<cacheKey> below this root.
     */
    public static String getCacheRoot() {
        if (Environment.getExternalStorageState().equals("mounted")) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return Cocos2dxHelper.getCocos2dxWritablePath();
    }

    private DownloadTask startNextTask() {
        DownloadTask task = queue.poll();
        StateFlags.check(this.current == null);
        this.current = task;
        new DownloadThread(this, task).start();
        return task;
    }

    /**
     * Returns the task that will deliver segment index, and callers poll its isFinished. When
     * another download is running, the new task waits for onTaskFinished to start it.
     */
    public final synchronized DownloadTask pullData(int index) {
        DownloadTask task = null;
        SegmentInfo sgmtInfo = Playlist.getInstance().segments.elementAt(index);
        Log.e("XSL", String.format("pullData index: %d", index));
        if (this.current != null && this.current.index == index) {
            task = this.current;
        } else {
            task = new DownloadTask(sgmtInfo.url, index);
            queue.offer(task);
            if (this.current == null) {
                task = startNextTask();
            }
        }
        return task;
    }

    /**
     * Called from download callbacks on their own threads; synchronized with pullData so current
     * and queue change together. Queued requests are started before any prefetch.
     */
    public final synchronized void onTaskFinished(DownloadTask task) {
        Log.e("XSL", String.format("task finish index: %d", task.index));
        if (task.data != null) {
            SegmentCache.getInstance().saveSegment(task.index, task.data);
        }
        task.markFinished();
        this.current = null;
        if (this.autoDownload || queue.size() > 0) {
            if (queue.size() <= 0) {
                // find the next segment after the playing one that is not cached yet
                SegmentInfo autoSgmtInfo;
                // Example: with curPlayId 3 and tsid_4 and tsid_5 already cached, segment 6
                // starts. If every later segment is cached, nothing starts and current stays null.
                int i = this.curPlayId + 1;
                while (true) {
                    autoSgmtInfo = i < Playlist.getInstance().segments.size() ? Playlist.getInstance().segments.elementAt(i) : null;
                    if (autoSgmtInfo == null) {
                        return;
                    }
                    if (!new File(getCacheRoot(), "cloudboxCache/" + cacheKey + "/tsid_" + i).exists()) {
                        break;
                    }
                    i++;
                }
                Log.e("XSL", String.format("start down task index: %d and curPlayId: %d", autoSgmtInfo.index, this.curPlayId));
                this.current = new DownloadTask(autoSgmtInfo.url, autoSgmtInfo.index);
                new DownloadThread(this, this.current).start();
                return;
            }
            this.current = startNextTask();
        }
    }

    public final void setCurPlayId(int index) {
        Log.e("XSL", String.format("set CurPlayId: %d", index));
        this.curPlayId = index;
    }

    public final void startAutoDownload() {
        this.autoDownload = true;
    }

    public final void stopAutoDownload() {
        this.autoDownload = false;
    }
}
