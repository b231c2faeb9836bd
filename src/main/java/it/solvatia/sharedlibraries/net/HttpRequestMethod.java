/*
 * Lists the supported HTTP methods, each holding its verb string, and finds the constant for a
 * given verb.
 */
package it.solvatia.sharedlibraries.net;

/**
 * Metodo di richiesta HTTP supportato
 */
public enum HttpRequestMethod {
    GET("GET"),
    POST("POST"),
    PUT("PUT");

    private String value;

    private HttpRequestMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The match is case-sensitive, so "POST" gives POST, but "post" or null throws
     * IllegalArgumentException.
     */
    public static HttpRequestMethod getHttpRequestMethod(String httpRequestMethod) {
        for (HttpRequestMethod m : HttpRequestMethod.values()) {
            if (m.getValue().equals(httpRequestMethod))
                return m;
        }

        throw new IllegalArgumentException("HttpRequestMethod not found.");
    }
}
