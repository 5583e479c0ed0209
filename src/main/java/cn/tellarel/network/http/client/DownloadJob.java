/*
 * Holds the connection of one download; it is null when the URL could not be opened.
 */
package cn.tellarel.network.http.client;

import java.net.HttpURLConnection;

/** The handle of one download. */
public final class DownloadJob {
    final HttpURLConnection connection;

    DownloadJob(HttpURLConnection connection) {
        this.connection = connection;
    }
}
