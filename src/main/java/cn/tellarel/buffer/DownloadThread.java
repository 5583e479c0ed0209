package cn.tellarel.buffer;

import cn.tellarel.network.http.client.Downloader;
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
            Downloader dloder = new HttpDownloader();
            task.handler = dloder.download(task.url, new DownloadCallback(manager, task));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
