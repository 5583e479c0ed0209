/*
 * Runs one HTTP download for a task off the caller's thread and keeps the returned job in
 * task.handler; exceptions from starting it are only printed.
 */
package cn.tellarel.buffer;

import cn.tellarel.network.http.client.HttpDownloader;

public final class DownloadThread extends Thread {
    final DownloadManager manager;
    DownloadTask task;

    DownloadThread(DownloadManager manager, DownloadTask task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.handler = new HttpDownloader().download(task.url, new DownloadCallback(manager, task));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
