/*
 * Carries only the request id of a get-users RPC request, set once in the constructor and read
 * through a getter.
 */
package it.solvatia.sharedlibraries.server;

import it.solvatia.sharedlibraries.server.RPCcomunications.RPCServerRequest;

public class GetUsersRequest implements RPCServerRequest {

    private int requestId;

    public GetUsersRequest(int requestId) {
        super();
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }
}
