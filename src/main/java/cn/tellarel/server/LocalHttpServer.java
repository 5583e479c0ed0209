package cn.tellarel.server;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/** A local HTTP server: NanoHTTPD does the HTTP work and hands each request to serve. */
public abstract class LocalHttpServer extends NanoHTTPD {
    public LocalHttpServer(String host, int port) {
        super(host, port);
    }

    public abstract HttpResponse2 serve(String uri, HttpRequest request, Map<String, String> headers, Map<String, String> parms, Map<String, String> files);

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms, Map<String, String> files) {
        return serve(uri, new HttpRequest(method), headers, parms, files);
    }
}
