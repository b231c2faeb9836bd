/*
 * Typed request with SyncRequest params whose id is read from those params, so null params throw
 * NullPointerException before the base constructor runs.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

import it.solvatia.sharedlibraries.jsonrpc2.BaseJsonRPC2RequestObject;
import it.solvatia.sharedlibraries.server.SyncRequest;

public class JsonRPC2SyncRequest extends BaseJsonRPC2RequestObject<SyncRequest> {

    public JsonRPC2SyncRequest(String method, SyncRequest params) {
        super(params.getRequestId(), method, params);
    }
}
