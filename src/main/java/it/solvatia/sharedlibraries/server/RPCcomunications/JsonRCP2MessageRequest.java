/*
 * Typed request with a MessageRequest as params; the caller-given request id, method name and
 * params go unchanged to the base constructor.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

import it.solvatia.sharedlibraries.jsonrpc2.BaseJsonRPC2RequestObject;
import it.solvatia.sharedlibraries.server.MessageRequest;

public class JsonRCP2MessageRequest extends BaseJsonRPC2RequestObject<MessageRequest> {

    public JsonRCP2MessageRequest(int requestId, String method, MessageRequest params) {
        super(requestId, method, params);
    }
}
