/*
 * Error reply that pairs a request id with an ErrorData, both handed straight to the base class
 * constructor.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

import it.solvatia.sharedlibraries.jsonrpc2.BaseJsonRPC2ErrorObject;
import it.solvatia.sharedlibraries.jsonrpc2.ErrorData;

public class JsonRPC2StringError extends BaseJsonRPC2ErrorObject {

    public JsonRPC2StringError(int requestId, ErrorData error) {
        super(requestId, error);
    }
}
