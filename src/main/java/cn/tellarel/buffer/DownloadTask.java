/*
 * Carries one segment download between threads: the result lands in data or stream. finished is
 * volatile so a thread polling isFinished sees markFinished done on the download thread.
 */
package cn.tellarel.buffer;

import cn.tellarel.network.http.client.DownloadJob;

import java.io.InputStream;

public final class DownloadTask {
    byte[] data = null;
    private volatile boolean finished = false;
    DownloadJob handler = null;
    String url;
    int index;
    public int retries = 0;
    InputStream stream = null;
    public boolean streamed = false;

    DownloadTask(String url, int index) {
        this.url = url;
        this.index = index;
        this.streamed = false;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    public final void markFinished() {
        this.finished = true;
    }
}
