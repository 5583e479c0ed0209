package cn.tellarel.server;

import fi.iki.elonen.NanoHTTPD;

public final class HttpRequest {
    public final NanoHTTPD.Method method;

    HttpRequest(NanoHTTPD.Method method) {
        this.method = method;
    }
}
