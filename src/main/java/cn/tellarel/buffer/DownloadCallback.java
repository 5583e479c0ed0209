/*
 * Receives the outcome of one segment download and reports it to DownloadManager. A first failure
 * retries the same task on a new DownloadThread, and a later one finishes the task with neither
 * data nor stream. A response records its Content-Type for the segment. It then either hands over
 * the open body, or reads it, with onData storing the bytes on the task.
 */
package cn.tellarel.buffer;

import android.util.Log;

import cn.tellarel.network.http.client.AsyncCallback;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public final class DownloadCallback extends AsyncCallback {
    final DownloadManager manager;
    DownloadTask task;

    DownloadCallback(DownloadManager manager, DownloadTask task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public final void onError() {
        // retry once, then give up
        if (this.task.retries <= 0) {
            task.retries++;
            new DownloadThread(manager, task).start();
        } else {
            manager.onTaskFinished(task);
        }
        System.gc();
        Log.e("XSL download error:", "url: " + task.url + "index:" + task.index);
    }

    @Override
    public final void onResponse(HttpResponse httpResponse) throws IOException {
        Header[] contentTypes = httpResponse.getHeaders("Content-Type");
        if (contentTypes != null && contentTypes.length > 0) {
            StateFlags.check(contentTypes.length == 1);
            Playlist.getInstance().setContentType(task.index, contentTypes[0].getValue());
        }
        if (task.streamed) {
            // A streamed task is finished with the open body and null data, so onTaskFinished
            // writes nothing to SegmentCache.
            task.stream = httpResponse.getEntity().getContent();
            task.markFinished();
            manager.onTaskFinished(task);
            return;
        }
        super.readBody(httpResponse);
    }

    @Override
    public final void onData(byte[] data) {
        task.data = data;
        manager.onTaskFinished(task);
    }
}
