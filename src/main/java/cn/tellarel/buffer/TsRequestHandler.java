package cn.tellarel.buffer;

import android.util.Log;

import cn.tellarel.server.HttpRequest;
import cn.tellarel.server.HttpResponse2;
import cn.tellarel.server.HttpStatus;
import cn.tellarel.server.LocalHttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class TsRequestHandler extends LocalHttpServer {
    int pendingId;

    public TsRequestHandler() {
        super(null, 9973);
        this.pendingId = -1;
    }

    @Override
    public final HttpResponse2 serve(String str, HttpRequest httpRequest, Map<String, String> map, Map<String, String> map2, Map<String, String> map3) {
        HttpResponse2 httpResponse2 = null;
        int indexOf = str.indexOf("tsid_");
        if (indexOf == -1) {
            String path = DownloadManager.getCacheRoot();
            File file = new File(path, "cloudboxCache" + str);
            if (isInside(new File(path, "cloudboxCache"), file) && file.exists()) {
                InputStream fileInputStream;
                try {
                    fileInputStream = new FileInputStream(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    fileInputStream = null;
                }
                httpResponse2 = new HttpResponse2(HttpStatus.OK, "application/octet-stream", fileInputStream);
            } else {
                StateFlags.check(false);
            }
        } else {
            Integer valueOf = Integer.valueOf(str.substring(indexOf + 5));
            if (valueOf.intValue() > 100) {
                Log.e("XSL", "");
            }
            InputStream stream = SegmentCache.getInstance().getStream(valueOf.intValue());
            if (stream == null) {
                String contentType = Playlist.getInstance().getContentType(valueOf.intValue());
                this.pendingId = valueOf.intValue();
                DownloadManager.getInstance().setCurPlayId(valueOf.intValue());
                DownloadTask pullData = DownloadManager.getInstance().pullData(valueOf.intValue());
                // wait until the download task has finished
                while (true) {
                    try {
                        Thread.sleep(100);
                        if (pullData.isFinished()) {
                            break;
                        }
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
                if (pullData.stream != null) {
                    httpResponse2 = new HttpResponse2(HttpStatus.OK, contentType, pullData.stream);
                    httpResponse2.setChunkedTransfer();
                } else if (pullData.data != null) {
                    InputStream stream2 = SegmentCache.getInstance().getStream(valueOf.intValue());
                    StateFlags.check(stream2 != null);
                    httpResponse2 = new HttpResponse2(HttpStatus.OK, contentType, stream2);
                    SegmentCache.getInstance().removeSegment(pullData.index);
                } else {
                    httpResponse2 = new HttpResponse2(HttpStatus.NOT_FOUND, " ", pullData.stream);
                }
            } else {
                DownloadManager.getInstance().setCurPlayId(valueOf.intValue());
                httpResponse2 = new HttpResponse2(HttpStatus.OK, Playlist.getInstance().getContentType(valueOf.intValue()), stream);
                SegmentCache.getInstance().removeSegment(valueOf.intValue());
            }
        }
        return httpResponse2;
    }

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
