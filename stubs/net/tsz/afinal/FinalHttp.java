/*
 * Stand-in for the afinal library's HTTP client, which no registry serves: only the member the app
 * calls. get(url, callback) does a real GET on a thread of its own and hands the answer to the callback.
 */
package net.tsz.afinal;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
    public void get(final String url, final AjaxCallBack callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() / 100 != 2) {
                        throw new IOException(url + " answered " + conn.getResponseCode());
                    }
                    try (InputStream in = conn.getInputStream()) {
                        callback.onSuccess(new String(in.readAllBytes(), "UTF-8"));
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                }
            }
        }.start();
    }
}
