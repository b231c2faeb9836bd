/*
 * Maps each supported HTTP protocol to its URL scheme prefix, and finds the constant for a given
 * prefix.
 */
package it.solvatia.sharedlibraries.net;

/**
 * Protocollo HTTP supportato
 */
public enum HttpProtocolType {
    HTTP("http://"),
    HTTPS("https://"),
    UNSET("");

    private String value;

    private HttpProtocolType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static HttpProtocolType getHttpProtocolType(String httpProtocolType) {
        for (HttpProtocolType t : HttpProtocolType.values()) {
            if (t.getValue().equals(httpProtocolType))
                return t;
        }

        throw new IllegalArgumentException("HttpProtocolType not found.");
    }
}
