/*
 * Response whose result is a plain String, keyed to the id of the request it answers.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

import it.solvatia.sharedlibraries.jsonrpc2.BaseJsonRPC2ResponseObject;

public class JsonRPC2StringResponse extends BaseJsonRPC2ResponseObject<String> {

    public JsonRPC2StringResponse(int requestId, String result) {
        super(requestId, result);
    }
}
