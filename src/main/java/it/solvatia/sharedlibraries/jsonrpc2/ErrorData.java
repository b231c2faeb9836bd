/*
 * Gson maps the three fields to the code, message and data keys of a JSON-RPC error object; note
 * that the constructor takes them in the order message, data, code.
 */
package it.solvatia.sharedlibraries.jsonrpc2;

import com.google.gson.annotations.SerializedName;

/**
 * The "error" member of a JSON-RPC 2.0 error response.
 */
public class ErrorData {

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private Object data;

    public ErrorData(String message, Object data, int code) {
        this.message = message;
        this.data = data;
        this.code = code;
    }
}
