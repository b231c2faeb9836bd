/*
 * Typed request with GetUsersRequest params whose id is taken from the params themselves, so
 * passing null params throws NullPointerException.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

import it.solvatia.sharedlibraries.jsonrpc2.BaseJsonRPC2RequestObject;
import it.solvatia.sharedlibraries.server.GetUsersRequest;

public class JsonRPC2GetUsersRequest extends BaseJsonRPC2RequestObject<GetUsersRequest> {

    public JsonRPC2GetUsersRequest(String method, GetUsersRequest params) {
        super(params.getRequestId(), method, params);
    }
}
