/*
 * Builds an application/x-www-form-urlencoded body as fields are added, and toString returns it.
 */
package cn.tellarel.lua.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** The fields of a form post. */
public final class RequestParams {
    private final StringBuilder form = new StringBuilder();

    public void put(String key, String value) throws UnsupportedEncodingException {
        // The ampersand goes only between fields: put("a","1") then put("b","x y") gives
        // a=1&b=x+y.
        form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    @Override
    public String toString() {
        return form.toString();
    }
}
