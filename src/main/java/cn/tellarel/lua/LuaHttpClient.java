/*
 * get and post both go through send, which starts a new thread for each call, runs the blocking
 * request there and reports either the UTF-8 body or the IOException to the handler. request does
 * the blocking work and is also called directly by the script download task.
 */
package cn.tellarel.lua;

import android.content.Context;

import cn.tellarel.lua.http.HttpResponseHandler;
import cn.tellarel.lua.http.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** The Lua manager's HTTP calls: get and post answer their handler on a thread of their own. */
final class LuaHttpClient {
    static void get(Context context, String url, HttpResponseHandler handler) {
        send(url, null, handler);
    }

    static void post(Context context, String url, RequestParams params, HttpResponseHandler handler) {
        // params is sent as its already URL-encoded form string, so a null params throws on the
        // calling thread before any thread starts.
        send(url, params.toString(), handler);
    }

    private static void send(final String url, final String form, final HttpResponseHandler handler) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // The handler runs on this worker thread, not on the caller's thread, so any
                    // UI work must be handed back by the handler itself.
                    handler.onSuccess(new String(request(url, form), "UTF-8"));
                } catch (IOException e) {
                    // Only an IOException is routed to onFailure.
                    handler.onFailure(e);
                }
            }
        }.start();
    }

    // a GET, or with a form a POST of it; the answer's body
    public static byte[] request(String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // Any status outside 200 to 299 is an error: for example, 304 and 404 both throw with the
        // URL and the code in the message.
        if (conn.getResponseCode() / 100 != 2) {
            throw new IOException(url + " answered " + conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            // The whole body is read into memory.
            return in.readAllBytes();
        }
    }
}
