/*
 * Downloads synchronously with HttpURLConnection and adapts a successful answer into an Apache
 * HttpResponse for the callback. Connection failures and statuses outside 2xx go to onError
 * instead.
 */
package cn.tellarel.network.http.client;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

public class Downloader {
    // Nothing to set up: each download opens a connection of its own.
    public void init() {
    }

    // Fetches url on the calling thread; the answer, or the failure, goes to the callback.
    public DownloadJob download(String url, AsyncCallback callback) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            int status = conn.getResponseCode();
            // A 206, for example, counts as success, while a 404 or 500 goes to onError.
            if (status / 100 != 2) {
                conn.disconnect();
                callback.onError();
            } else {
                HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, conn.getResponseMessage());
                for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                    // HttpURLConnection reports the status line under a null key; skipping that
                    // key keeps the status line out of the copied headers.
                    for (String value : header.getKey() == null ? List.<String>of() : header.getValue()) {
                        response.addHeader(header.getKey(), value);
                    }
                }
                // The body is streamed rather than read here, so the callback reads it, for
                // example through readBody.
                response.setEntity(new InputStreamEntity(conn.getInputStream()));
                callback.onResponse(response);
            }
        } catch (IOException e) {
            callback.onError();
        }
        // A job is returned whatever the outcome.
        return new DownloadJob(conn);
    }
}
