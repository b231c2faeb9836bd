/*
 * Generic JSON-RPC 2.0 success reply mapped to the keys jsonrpc, id and result, with the result
 * typed as T. Unlike the request and error bases it is not abstract, so it can be built directly.
 */
package it.solvatia.sharedlibraries.jsonrpc2;

import com.google.gson.annotations.SerializedName;

public class BaseJsonRPC2ResponseObject<T> {

    @SerializedName("jsonrpc")
    private String jsonrpcVersion = JsonRPC2Definitions.JSONRPC_VERSION;

    @SerializedName("id")
    private int requestId;

    @SerializedName("result")
    private T responseResult;

    public BaseJsonRPC2ResponseObject(int requestId, T responseResult)
    {
        this.requestId = requestId;
        this.responseResult = responseResult;
    }

    public String getJsonrpcVersion() {
        return jsonrpcVersion;
    }

    public int getRequestId() {
        return requestId;
    }

    public T getResponseResult() {
        return responseResult;
    }

}
