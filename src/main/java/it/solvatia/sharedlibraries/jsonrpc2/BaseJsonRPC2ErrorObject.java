/*
 * Base for JSON-RPC 2.0 error replies, which Gson maps to the keys jsonrpc, id and error. The
 * version comes from JsonRPC2Definitions rather than the constructor, and subclasses supply the
 * request id and the error payload.
 */
package it.solvatia.sharedlibraries.jsonrpc2;

import com.google.gson.annotations.SerializedName;

public abstract class BaseJsonRPC2ErrorObject {

    @SerializedName("jsonrpc")
    private String jsonrpcVersion = JsonRPC2Definitions.JSONRPC_VERSION;

    @SerializedName("id")
    private int requestId;

    @SerializedName("error")
    private ErrorData errorData;

    public BaseJsonRPC2ErrorObject(int requestId, ErrorData errorData) {
        this.requestId = requestId;
        this.errorData = errorData;
    }

    public String getJsonrpcVersion() {
        return jsonrpcVersion;
    }

    public int getRequestId() {
        return requestId;
    }

    public ErrorData getErrorData() {
        return errorData;
    }
}
