package cn.tellarel.server;

import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

public final class HttpResponse2 extends NanoHTTPD.Response {
    public HttpResponse2(IStatus status, String mimeType, InputStream data) {
        super(status, mimeType, data, length(data));
    }

    public void setChunkedTransfer() {
        setChunkedTransfer(true);
    }

    // a stream of unknown length goes out chunked
    private static long length(InputStream data) {
        try {
            return data == null ? 0 : data.available();
        } catch (IOException e) {
            return -1;
        }
    }
}
