/*
 * Base for JSON-RPC 2.0 requests, which Gson maps to the keys jsonrpc, id, method and params. The
 * version is fixed from JsonRPC2Definitions; subclasses pass the numeric id, the method name and a
 * params object of type T, which becomes the params value.
 */
package it.solvatia.sharedlibraries.jsonrpc2;

import com.google.gson.annotations.SerializedName;

public abstract class BaseJsonRPC2RequestObject<T> {

    @SerializedName("jsonrpc")
    private String jsonrpcVersion = JsonRPC2Definitions.JSONRPC_VERSION;

    @SerializedName("id")
    private int requestId;

    @SerializedName("method")
    private String rpcMethod;

    @SerializedName("params")
    private T requestParams;

    public BaseJsonRPC2RequestObject(int requestId, String rpcMethod, T requestParams) {
        this.requestId = requestId;
        this.rpcMethod = rpcMethod;
        this.requestParams = requestParams;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getJsonrpcVersion() {
        return jsonrpcVersion;
    }

    public String getRpcMethod() {
        return rpcMethod;
    }

    public T getRequestParameters() {
        return requestParams;
    }
}
