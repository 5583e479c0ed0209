/*
 * Receives the outcome of one download: either an error, or the response, whose body readBody
 * reads in full and passes to onData.
 */
package cn.tellarel.network.http.client;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public abstract class AsyncCallback {
    public abstract void onError();

    public abstract void onResponse(HttpResponse response) throws IOException;

    public abstract void onData(byte[] data);

    public void readBody(HttpResponse response) throws IOException {
        // Loads the whole entity into memory.
        onData(EntityUtils.toByteArray(response.getEntity()));
    }
}
