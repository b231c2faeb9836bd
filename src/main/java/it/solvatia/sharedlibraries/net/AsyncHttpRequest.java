/*
 * Sends one HTTP or HTTPS request built from a URL, query params or raw body data, a method, extra
 * headers, an auth type and timeouts. sendRequest runs doSendRequest on an AsyncTask and then
 * waits on get(), so the caller receives the result synchronously. doSendRequest returns the
 * response body with each line ended by '\r'. For a non-2xx response with an empty body it returns
 * the status code as text. Any exception becomes an HttpRequestError serialized to JSON by
 * StringsHelper.toJson.
 */
package it.solvatia.sharedlibraries.net;

import android.os.AsyncTask;
import android.util.Base64;

import it.solvatia.sharedlibraries.helpers.NetworkHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AsyncHttpRequest {

    //#region Private Members
    private AsyncHttpRequestParams params;

    /**
     * Absolute URL. Its prefix decides whether the connection is cast to HttpsURLConnection or
     * HttpURLConnection.
     */
    private String targetUrl;
    /**
     * Raw body text, used only when params is null or gives an empty query string.
     */
    private String data;

    private HttpRequestMethod method;
    private HttpAuthType httpAuthType;

    private AsyncHttpRequestProperties requestProperties;

    /**
     * Always true, so sendRequest always goes through SendAndReceiveTask.
     */
    private static final boolean USE_ASYNCTASK = true;

    /**
     * A value of 0 skips the reachability probe. For the connect and read timeouts, 0 leaves the
     * connection's own defaults, because those setters run only for values above 0.
     */
    private static final int DEFAULT_REACHABLE_TIMEOUT = 0;
    /**
     * Every constructor sets this to 0, and only the setter changes it. When it is nonzero,
     * NetworkHelper.isReachable is checked before any connection is opened.
     */
    private int isReachableTimeout;
    private int readTimeout;
    private int connectTimeout;
    //#endregion

    //#region Constructors
    public AsyncHttpRequest(String targetUrl, String data, HttpRequestMethod requestMethod, AsyncHttpRequestProperties requestProperties) {
        // Each shorter constructor forwards to the full one, using Basic auth and 0 for any
        // timeout it does not take. The data forms pass null params, and the params forms pass ""
        // as data.
        this(targetUrl, null, data, requestMethod, requestProperties, HttpAuthType.Basic, DEFAULT_REACHABLE_TIMEOUT, DEFAULT_REACHABLE_TIMEOUT);
    }

    public AsyncHttpRequest(String targetUrl, String data, HttpRequestMethod requestMethod, AsyncHttpRequestProperties requestProperties, int connectTimeout, int readTimeout) {
        this(targetUrl, null, data, requestMethod, requestProperties, HttpAuthType.Basic, connectTimeout, readTimeout);
    }

    public AsyncHttpRequest(String targetUrl, AsyncHttpRequestParams params, HttpRequestMethod requestMethod, AsyncHttpRequestProperties requestProperties) {
        this(targetUrl, params, "", requestMethod, requestProperties, HttpAuthType.Basic, DEFAULT_REACHABLE_TIMEOUT, DEFAULT_REACHABLE_TIMEOUT);
    }

    public AsyncHttpRequest(String targetUrl, AsyncHttpRequestParams params, HttpRequestMethod requestMethod, AsyncHttpRequestProperties requestProperties, int connectTimeout, int readTimeout) {
        this(targetUrl, params, "", requestMethod, requestProperties, HttpAuthType.Basic, connectTimeout, readTimeout);
    }

    public AsyncHttpRequest(String targetUrl, AsyncHttpRequestParams params, String data, HttpRequestMethod requestMethod, AsyncHttpRequestProperties requestProperties, HttpAuthType httpAuthType) {
        this(targetUrl, params, data, requestMethod, requestProperties, httpAuthType, DEFAULT_REACHABLE_TIMEOUT, DEFAULT_REACHABLE_TIMEOUT);
    }

    public AsyncHttpRequest(String targetUrl, AsyncHttpRequestParams params, String data, HttpRequestMethod requestMethod, AsyncHttpRequestProperties requestProperties, HttpAuthType httpAuthType, int connectTimeout, int readTimeout) {
        this.targetUrl  = targetUrl;
        this.params     = params;
        this.data       = data;
        this.method     = requestMethod;
        this.requestProperties  = requestProperties;
        this.isReachableTimeout = DEFAULT_REACHABLE_TIMEOUT;
        this.httpAuthType       = httpAuthType;
        this.connectTimeout     = connectTimeout;
        this.readTimeout        = readTimeout;
    }
    //#endregion

    //#region Public Methods
    public AsyncHttpRequestParams getParams() {
        return this.params;
    }
    public String sendRequest() {
        // An empty key means Basic auth adds no Authorization header.
        return this.sendRequest("", "");
    }
    /**
     * execute() starts the background task and get() blocks the calling thread until it finishes.
     * An interruption or execution failure in get() returns that exception's message in place of a
     * response.
     */
    public String sendRequest(String serverKey, String serverPassword) {

        String serverResponse = "";

        if (USE_ASYNCTASK) {
            // execution of result of Long time consuming operation
            try {
                serverResponse =
                        new SendAndReceiveTask(this)
                                .execute(serverKey, serverPassword)
                                .get();
            } catch (Exception e) {
                serverResponse = e.getMessage();
            }
        }
        return serverResponse;
    }

    //#region Getter&Setter
    public int getIsReachableTimeout() {
        return isReachableTimeout;
    }
    public void setIsReachableTimeout(int isReachableTimeout) {
        this.isReachableTimeout = isReachableTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    //#endregion
    //#endregion

    //#region Private Methods
    private String doSendRequest(String key, String password) {

        // Holds whatever is returned: the response body, the status code as text, or an error
        // JSON.
        String errorJsonResponse = "";
        URLConnection connection = null;
        BufferedReader reader;

        try {

            // A false result jumps to the else branch, whose exception is caught below and turned
            // into an error JSON.
            if ((this.isReachableTimeout == 0 || NetworkHelper.isReachable(this.targetUrl, this.isReachableTimeout))) {
                // Only POST and PUT send the params in the body; other methods send them in the URL.
                boolean paramsInUrl = this.params != null && !this.params.isEmpty()
                        && !this.method.equals(HttpRequestMethod.POST) && !this.method.equals(HttpRequestMethod.PUT);
                URL uri = new URL(paramsInUrl ? this.targetUrl + AsyncHttpRequestParams.REQUEST_SEPARATOR + this.params : this.targetUrl);

                // The cast must match the connection class that openConnection returns for the
                // URL's scheme, and checkProtocol decides that from the URL prefix.
                if (checkProtocol(targetUrl, HttpProtocolType.HTTPS)){
                    connection = uri.openConnection();

                    ((HttpsURLConnection) connection).setRequestMethod(this.method.getValue());
                } else {
                    connection = uri.openConnection();
                    ((HttpURLConnection) connection).setRequestMethod(this.method.getValue());
                }

                // Headers are added with addRequestProperty, so they are appended to any existing
                // values rather than replacing them.
                if (this.requestProperties != null) {
                    for (Map.Entry<String, String> entry : this.requestProperties.entrySet()) {
                        connection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                connection.setDoInput(true);
                // Only POST and PUT send a body. For other methods the data is never written.
                if (this.method.equals(HttpRequestMethod.POST) || this.method.equals(HttpRequestMethod.PUT))
                    connection.setDoOutput(true);

                // Values of zero or below leave the connection's default timeout in place.
                if (this.connectTimeout > 0) connection.setConnectTimeout(this.connectTimeout);
                if (this.readTimeout > 0) connection.setReadTimeout(this.readTimeout);

                // Basic auth encodes "key:password" with NO_WRAP so no newline ends up in the
                // header. Example: key "u" and password "p" give "Basic dTpw".
                switch (this.httpAuthType) {
                    case Basic: {
                        if (!key.equals("")) {
                            String credentials = String.format("%s:%s", key, password);
                            connection.addRequestProperty("Authorization", "Basic " + new String(Base64.encode(credentials.getBytes(), Base64.NO_WRAP)));
                        }
                        break;
                    }
                    // Bearer sends the key unchanged and ignores the password, and it adds the
                    // header even when the key is empty.
                    case Bearer: {
                        connection.addRequestProperty("Authorization", "Bearer " + key);
                        break;
                    }
                }

                // This local variable shadows the field. A non-empty params query takes precedence
                // over the field data, and if both are empty the body is "".
                String data = "";

                if (this.params != null && !this.params.toString().equals("") )
                    data = this.params.toString();
                else if (!this.data.equals(""))
                    data = this.data;

                // doOutput was set only for POST and PUT, so other methods compute data but never
                // write it.
                if (connection.getDoOutput()) {
                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    // The body goes out as UTF-8 bytes. No Content-Type is set here, so one must
                    // come from requestProperties if it is needed.
                    wr.write(data.getBytes("UTF-8"));
                    wr.flush();
                    wr.close();
                }

                int statusCode;
                if (checkProtocol(targetUrl, HttpProtocolType.HTTPS)) {
                    statusCode = ((HttpsURLConnection) connection).getResponseCode();
                } else {
                    statusCode = ((HttpURLConnection) connection).getResponseCode();
                }

                InputStream iStream;
                // Only 2xx responses are read from getInputStream. Others use getErrorStream,
                // because HttpURLConnection throws when getInputStream is called on an error
                // status.
                if (statusCode >= 200 && statusCode <= 299) {
                    iStream = connection.getInputStream();
                } else {
                    if (checkProtocol(targetUrl, HttpProtocolType.HTTPS)) {
                        iStream = ((HttpsURLConnection) connection).getErrorStream();
                    } else {
                        iStream = ((HttpURLConnection) connection).getErrorStream();
                    }
                }

                // getErrorStream gives null when the error response has no body.
                reader = new BufferedReader(new InputStreamReader(iStream != null ? iStream : new ByteArrayInputStream(new byte[0])));
                StringBuilder out = new StringBuilder();
                String responseLine;
                while ((responseLine = reader.readLine()) != null) {
                    // readLine strips the line terminators, so a body of "a\nb\n" comes back as
                    // "a\rb\r".
                    out.append(responseLine).append('\r');
                }
                reader.close();

                errorJsonResponse = out.toString();
                // Example: a 404 with an empty or whitespace-only body returns "404". A non-2xx
                // response with a body returns that body, so the status code is lost.
                if ((statusCode < 200 || statusCode > 299) && errorJsonResponse.trim().length() == 0) {
                    errorJsonResponse = String.valueOf(statusCode);
                }
            } else {
                throw new Exception(this.targetUrl.concat(" NOT REACHABLE"));
            }
        } catch (FileNotFoundException fileNotFoundException) {
            // Mapped to a fixed "URL NOT FOUND" message instead of the exception text.
            errorJsonResponse = StringsHelper.toJson(new HttpRequestError("URL NOT FOUND"));
        } catch (Exception exception) {
            errorJsonResponse = StringsHelper.toJson(new HttpRequestError(exception.getMessage()));
        } finally {
            // The connection is released on success and on failure alike. A connection is null
            // here only if an exception was thrown before openConnection.
            if (connection != null) {
                if (checkProtocol(targetUrl, HttpProtocolType.HTTPS)) {
                    ((HttpsURLConnection) connection).disconnect();
                } else {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        return errorJsonResponse;
    }

    private boolean checkProtocol(String url, HttpProtocolType httpProtocolType) {
        // This is a plain, case-sensitive startsWith check against the protocol type's value.
        return url.startsWith(httpProtocolType.getValue());
    }
    //#endregion

    //#region Private Static Classes
    private static class SendAndReceiveTask extends AsyncTask<String, Void, String> {

        /**
         * If the request has been garbage-collected by the time the task runs, doInBackground
         * returns "".
         */
        private WeakReference<AsyncHttpRequest> requestReference;

        // only retain a weak reference to the request
        public SendAndReceiveTask(AsyncHttpRequest request) {
            requestReference = new WeakReference<>(request);
        }

        @Override
        protected String doInBackground(String... keyAndPassword) {
            try {
                AsyncHttpRequest request = requestReference.get();
                if (request == null) {
                    return "";
                }
                // The task expects exactly two strings, key then password, and sendRequest always
                // passes both.
                return request.doSendRequest(keyAndPassword[0], keyAndPassword[1]);

            } catch (Exception e) {
                return e.getMessage();
            }

        }
    }
    //#endregion
}
