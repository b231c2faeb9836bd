/*
 * Response carrying a Users result for a given request id; both values go unchanged to the base
 * constructor.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.jsonrpc2.BaseJsonRPC2ResponseObject;

public class JsonRPC2getUsersResponse extends BaseJsonRPC2ResponseObject<Users> {

    public JsonRPC2getUsersResponse(int requestId, Users result) {
        super(requestId, result);
    }
}
