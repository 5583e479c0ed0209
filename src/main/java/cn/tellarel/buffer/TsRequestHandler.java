/*
 * A local HTTP server on port 9973 from which the media player fetches the rewritten playlist and
 * its segments. A URI without tsid_ is served as a file under the cache folder. A tsid_N URI is
 * served from SegmentCache. When the segment is not cached, it asks DownloadManager for it and
 * blocks the request thread until the task finishes. Each segment request also sets the playing
 * index that steers prefetch.
 */
package cn.tellarel.buffer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public final class TsRequestHandler extends NanoHTTPD {
    int pendingId;

    public TsRequestHandler() {
        super(null, 9973);
        this.pendingId = -1;
    }

    @Override
    public final Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        Response response = null;
        // Everything after tsid_ must be the decimal index, so /key/tsid_12 gives 12; any other
        // text there makes parseInt throw.
        int tsidAt = uri.indexOf("tsid_");
        if (tsidAt == -1) {
            String path = DownloadManager.getCacheRoot();
            File file = new File(path, "cloudboxCache" + uri);
            // isInside rejects URIs that resolve outside cloudboxCache, such as ones using ".."; a
            // rejected or missing file leaves the response null.
            if (isInside(new File(path, "cloudboxCache"), file) && file.exists()) {
                InputStream fileInputStream;
                try {
                    fileInputStream = new FileInputStream(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    fileInputStream = null;
                }
                response = newResponse(Response.Status.OK, "application/octet-stream", fileInputStream);
            } else {
                StateFlags.check(false);
            }
        } else {
            int index = Integer.parseInt(uri.substring(tsidAt + 5));
            if (index > 100) {
                Log.e("XSL", "");
            }
            InputStream stream = SegmentCache.getInstance().getStream(index);
            if (stream == null) {
                String contentType = Playlist.getInstance().getContentType(index);
                this.pendingId = index;
                DownloadManager.getInstance().setCurPlayId(index);
                DownloadTask task = DownloadManager.getInstance().pullData(index);
                // wait until the download task has finished
                while (true) {
                    try {
                        Thread.sleep(100);
                        // Polls every 100 ms; an interrupt is printed and the wait goes on.
                        if (task.isFinished()) {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A streamed download is relayed chunked straight from the HTTP body. A buffered
                // one is re-read through SegmentCache, which has just saved it, and is then
                // dropped from memory.
                if (task.stream != null) {
                    response = newChunkedResponse(Response.Status.OK, contentType, task.stream);
                } else if (task.data != null) {
                    InputStream cachedStream = SegmentCache.getInstance().getStream(index);
                    StateFlags.check(cachedStream != null);
                    response = newResponse(Response.Status.OK, contentType, cachedStream);
                    SegmentCache.getInstance().removeSegment(task.index);
                } else {
                    // Neither result set means the download gave up after its retry, so the reply
                    // is an empty 404.
                    response = newResponse(Response.Status.NOT_FOUND, " ", task.stream);
                }
            } else {
                DownloadManager.getInstance().setCurPlayId(index);
                response = newResponse(Response.Status.OK, Playlist.getInstance().getContentType(index), stream);
                SegmentCache.getInstance().removeSegment(index);
            }
        }
        return response;
    }

    // the stream's available bytes, sent with their length; a stream whose length can't be read goes out chunked
    private static Response newResponse(Response.IStatus status, String mimeType, InputStream data) {
        long length;
        try {
            length = data == null ? 0 : data.available();
        } catch (IOException e) {
            length = -1;
        }
        return newFixedLengthResponse(status, mimeType, data, length);
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as cloudboxCache2 does
     * not count as inside; a path that can't be canonicalized counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
