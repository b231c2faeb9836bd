/*
 * Builds the three JSON-RPC requests: get_users, sync and message. Each is wrapped with its method
 * name, serialized by StringsHelper and posted through sendJsonRequest, which ApplicationHelper
 * also uses for the MyWaiterCall service. Request ids come from one shared counter.
 */
package it.solvatia.sharedlibraries.helpers;

import android.content.Context;

import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.net.AsyncHttpRequest;
import it.solvatia.sharedlibraries.net.AsyncHttpRequestProperties;
import it.solvatia.sharedlibraries.net.HttpRequestMethod;
import it.solvatia.sharedlibraries.server.GetUsersRequest;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRCP2MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2GetUsersRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2SyncRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.RPCServerMethod;
import it.solvatia.sharedlibraries.server.SyncRequest;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON-RPC 2.0 calls over HTTP POST to "http://" + address ("ip:port"). Each returns the response
 * text, or AsyncHttpRequest's error JSON when the call fails.
 */
public class RequestHelper {

    /**
     * In milliseconds: 3 s to connect and 10 s to read, handed to every AsyncHttpRequest.
     */
    public static final int CONNECT_TIMEOUT = 3000;
    public static final int READ_TIMEOUT = 10000;

    /**
     * Seeded from the clock modulo 100000, so the first id depends on the start time; a clock
     * ending in 12345 makes the first id 12346. AtomicInteger keeps ids distinct when timer and UI
     * threads send at once.
     */
    private static final AtomicInteger requestIds = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    public static String sendGetUsersRequest(String serverAddress, Context context) {
        GetUsersRequest request = new GetUsersRequest(requestIds.incrementAndGet());
        return sendJsonRequest("http://" + serverAddress,
                StringsHelper.toJson(new JsonRPC2GetUsersRequest(RPCServerMethod.get_users.toString(), request)));
    }

    public static String sendSyncRequest(String serverAddress, String username, String password, String address, Context context) {
        SyncRequest request = new SyncRequest(requestIds.incrementAndGet(), username, password, address);
        return sendJsonRequest("http://" + serverAddress,
                StringsHelper.toJson(new JsonRPC2SyncRequest(RPCServerMethod.sync.toString(), request)));
    }

    /**
     * Sends text from the logged-in user to destinationUsername at address. The request also goes
     * into the MessageQueue as SENT, marked errForwarding when the call failed.
     */
    public static String sendMessageRequest(String address, String text, String destinationUsername, Context context) {
        // The sender is the stored client username, the logged-in user.
        MessageRequest request = new MessageRequest(requestIds.incrementAndGet(), ApplicationHelper.getClientUsername(context),
                destinationUsername, text, MessageSentReceived.SENT);
        String response = sendMessageRequest(address, request, context);
        // errForwarding is true for any response that NetUtils does not accept as success,
        // including the failure JSON.
        request.setErrForwarding(!NetUtils.isSuccessReponse(response));
        MessageQueue.addRequest(request);
        return response;
    }

    /**
     * Forwards the request as it is.
     */
    public static String sendMessageRequest(String address, MessageRequest request, Context context) {
        // The request's own id becomes the JSON-RPC id, so a forwarded MyWaiterCall keeps the
        // service's call id.
        return sendJsonRequest("http://" + address,
                StringsHelper.toJson(new JsonRCP2MessageRequest(request.getRequestId(), RPCServerMethod.message.toString(), request)));
    }

    static String sendJsonRequest(String url, String json) {
        AsyncHttpRequestProperties properties = new AsyncHttpRequestProperties();
        // Every call, whether to the server, to clients or to the MyWaiterCall service, is a POST
        // with this one header.
        properties.put("Content-Type", "application/json; charset=utf-8");
        return new AsyncHttpRequest(url, json, HttpRequestMethod.POST, properties, CONNECT_TIMEOUT, READ_TIMEOUT).sendRequest();
    }
}
