/*
 * Ordered list of name/value pairs. Its toString builds a percent-encoded query string that
 * AsyncHttpRequest either appends to the URL or sends as the body.
 */
package it.solvatia.sharedlibraries.net;

import android.net.Uri;

import java.util.ArrayList;

public class AsyncHttpRequestParams extends ArrayList<AsyncHttpRequestParam> {

    private static final String VALUES_SEPARATOR = "=";
    private static final String PARAMS_SEPARATOR = "&";
    /**
     * Package-private so that AsyncHttpRequest can join the URL and the query.
     */
    static final String REQUEST_SEPARATOR = "?";

    @Override
    public String toString() {

        String result = "";

        // An empty list yields "". Example: ("a","1") and ("b","x y") give "a=1&b=x%20y".
        // Duplicate names are kept as repeated keys, in list order.
        if (this.size() > 0) {
            Uri.Builder builder = new Uri.Builder();
            for (int i = 0; i < this.size(); i++) {
                builder.appendQueryParameter((this.get(i)).getParamName(), (this.get(i)).getParamValue());
            }
            result = builder.build().getEncodedQuery();
        }

        return result;
    }

    public boolean add(String paramName, String paramValue) {
        return super.add(new AsyncHttpRequestParam(paramName, paramValue));
    }
}
