/*
 * Runs a small embedded HTTP server that takes JSON-RPC requests as POST bodies and answers only
 * the message method, which puts the incoming message in the local queue. serve checks the HTTP
 * method, reads the raw body and notifies the optional listener. It then passes the body to
 * processRequest and sends back the JSON string that comes out. processRequest reads the method
 * name, and processMessageRequest turns the body into a MessageRequest, marks it received, adds it
 * to the shared MessageQueue and echoes it in a response. Every failure becomes a JSON-RPC error
 * body sent as a normal response rather than as an HTTP error status.
 */
package it.solvatia.sharedlibraries.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.jsonrpc2.ErrorData;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRCP2MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2StringError;
import it.solvatia.sharedlibraries.server.RPCcomunications.RPCException;
import it.solvatia.sharedlibraries.server.RPCcomunications.RPCMessageResponse;
import it.solvatia.sharedlibraries.server.RPCcomunications.RPCServerMethod;
import it.solvatia.sharedlibraries.server.RPCcomunications.ServerErrorCodeType;

import java.util.HashMap;
import java.util.Map;

public class ClientServer extends NanoHTTPD {

    public ClientServer(int port) {
        super(port);
    }

    public interface OnServerEvent {
        void onResponse(String response);
        void onPostDataReceived(String data);
        void onError(String err);
    }

    /**
     * Optional listener; each call site checks it for null, so leaving it unset only skips the
     * notifications.
     */
    private OnServerEvent onServerEvent;

    public void setOnServerEvent(OnServerEvent onServerEvent) {
        this.onServerEvent = onServerEvent;
    }

    @Override
    public Response serve(IHTTPSession session) {

        try {

            Method method = session.getMethod();
            // Anything but POST ends in the generic catch below and gets an error reply with id 0.
            if (!(method.equals(Method.POST))) {
                throw new Exception("Session method not supported (" + method.toString() + ").");
            }

            Map<String, String> files = new HashMap<String, String>();
            // NanoHTTPD puts a non-multipart POST body into this map under the key postData, so
            // the map has to be filled before the lookup on the next line.
            session.parseBody(files);

            // With no body this is null; it still reaches the listener, and parsing it in
            // processRequest then fails into the generic catch.
            String requestJson = files.get("postData");

            if (onServerEvent != null)
                onServerEvent.onPostDataReceived(requestJson);

            String msgResponse = processRequest(requestJson);

            if (onServerEvent != null)
                onServerEvent.onResponse(msgResponse);

            return newFixedLengthResponse(msgResponse);

        } catch (RPCException rpcEx) {

            if (onServerEvent != null)
                onServerEvent.onError(rpcEx.getMessage());

            // Maps the exception's numeric code back to the enum; a NO_ERROR result is replaced by
            // SERVER_ERROR_GENERIC, so an error reply never reports a no-error code.
            ServerErrorCodeType customErrorCode = ServerErrorCodeType.getErrorCodeType(rpcEx.getErrorCode());
            if (customErrorCode == ServerErrorCodeType.NO_ERROR)
                customErrorCode = ServerErrorCodeType.SERVER_ERROR_GENERIC;

            // The exception's request id lets the client match the error to its call; the empty
            // Object fills the error data field.
            JsonRPC2StringError stringError = new JsonRPC2StringError(rpcEx.getRequestId(),
                    new ErrorData(rpcEx.getMessage(),
                                  new Object(),
                                  customErrorCode.getValue()));
            String errResponse = StringsHelper.toJson(stringError);
            return newFixedLengthResponse(errResponse);

        } catch (Exception ex) {

            // Non-RPC failures, such as a wrong HTTP method, malformed JSON or an unknown method,
            // do not reach the listener; they are only printed, and the reply uses id 0 because no
            // request id was read.
            ex.printStackTrace();

            JsonRPC2StringError stringError = new JsonRPC2StringError(0,
                    new ErrorData(ex.getMessage(),
                                  new Object(),
                                  ServerErrorCodeType.SERVER_ERROR_GENERIC.getValue()));
            String errResponse = StringsHelper.toJson(stringError);
            return newFixedLengthResponse(errResponse);
        }
    }

    private String getRequestMethod(String requestJson) {

        String requestMethod = "";

        JsonParser parser = new JsonParser();
        // parse throws on malformed text and getAsJsonObject throws when the body is an array or a
        // primitive; both cases end in serve's generic catch.
        JsonObject requestDataObj = parser.parse(requestJson).getAsJsonObject();
        if (requestDataObj.has("method"))
            requestMethod = requestDataObj.get("method").getAsString();

        return requestMethod;
    }

    private String processRequest(String requestJson) throws Exception {

        String responseJson = "";

        RPCServerMethod rpcMethod = RPCServerMethod.getServerMethod(getRequestMethod(requestJson));
        // Any name that the lookup cannot map, including the empty string returned when there is
        // no method field, is rejected here.
        if (rpcMethod == null)
            throw new Exception("error : Invalid request method.");

        // Only message is served here; any other known method, such as sync, falls through to
        // default.
        switch (rpcMethod) {

            case message: {
                responseJson = processMessageRequest(requestJson);
                break;
            }

            default: throw new Exception("error : Request method not supported (" + rpcMethod.toString() + ").");
        }

        return responseJson;
    }

    private String processMessageRequest(String requestJson) throws RPCException {

        String messageResponse = "";

        JsonRCP2MessageRequest messageRequest = StringsHelper.fromJson(requestJson, JsonRCP2MessageRequest.class);
        // A null parse result becomes INVALID_PARAMS with id 0, since no request id could be read.
        if (messageRequest == null)
            throw new RPCException("error : could not process message data", ServerErrorCodeType.INVALID_PARAMS.getValue(), 0);

        MessageRequest msgRequestData = messageRequest.getRequestParameters();
        // The message is marked as received before it goes into the queue, so readers of
        // MessageQueue see it in that state.
        msgRequestData.setMessageState(MessageSentReceived.RECEIVED);

        MessageQueue.addRequest(msgRequestData);

        // The reply id comes from the message parameters, not from the JSON-RPC envelope, and the
        // whole queued message is echoed back.
        RPCMessageResponse msgResponse = new RPCMessageResponse(msgRequestData.getRequestId(), msgRequestData);
        messageResponse = StringsHelper.toJson(msgResponse);

        return messageResponse;
    }
}
