/*
 * Response whose result is a MessageRequest object, sent back under the id of the request it
 * answers.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

import it.solvatia.sharedlibraries.jsonrpc2.BaseJsonRPC2ResponseObject;
import it.solvatia.sharedlibraries.server.MessageRequest;

public class RPCMessageResponse extends BaseJsonRPC2ResponseObject<MessageRequest> {
    public RPCMessageResponse(int requestId, MessageRequest result) {
        super(requestId, result);
    }
}
