package cn.tellarel.server;

import fi.iki.elonen.NanoHTTPD.Response.Status;

public final class HttpStatus {
    public static final Status OK = Status.OK;
    public static final Status NOT_FOUND = Status.NOT_FOUND;
}
