/*
 * An immutable name and value pair: both are set once by the constructor and only read afterwards.
 */
package it.solvatia.sharedlibraries.net;

/**
 * One name/value pair of AsyncHttpRequestParams.
 */
public class AsyncHttpRequestParam {

    private String paramName;
    private String paramValue;

    public AsyncHttpRequestParam(String paramName, String paramValue) {
        this.paramName = paramName;
        this.paramValue = paramValue;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamValue() {
        return paramValue;
    }
}
