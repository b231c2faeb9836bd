/*
 * Drives the message server's JSON-RPC interface over HTTP on serverPort. The tests cover
 * forwarding a message to a logged user, rejecting users that are unknown or have no address,
 * listing users, and refusing an unknown method. startServer recreates the MessageQueue and starts
 * the singleton's message server before each test. message posts a "message" call for a given user
 * name, and errorCode reads error.code from the reply.
 */
package it.solvatia.sharedlibraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.solvatia.TestSupport;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.helpers.NetUtils;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.server.ClientServer;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRCP2MessageRequest;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageServerTest extends TestSupport {

    private String server;

    @Before
    public void startServer() throws Exception {
        MessageQueue.createQueue();
        AppSessionSingleton.getInstance().initMessageServer(serverPort, context);
        AppSessionSingleton.getInstance().getMessageServer().start();
        server = "127.0.0.1:" + serverPort;
    }

    private String message(String userName) throws Exception {
        // Id 7 is used both inside the MessageRequest and as the JSON-RPC id; "Tavolo 4" is the
        // content the receiving side is checked for.
        MessageRequest request = new MessageRequest(7, userName, "", "Tavolo 4", MessageSentReceived.SENT);
        return post(server, StringsHelper.toJson(new JsonRCP2MessageRequest(7, "message", request)));
    }

    private static int errorCode(String response) {
        JsonObject json = JsonParser.parseString(response).getAsJsonObject();
        // If the reply has no error object, getAsJsonObject returns null and the chained call
        // throws, so a call that unexpectedly succeeds fails the test here.
        return json.getAsJsonObject("error").get("code").getAsInt();
    }

    @Test
    public void messageIsForwardedToTheLoggedUsersAddress() throws Exception {
        // bob's ClientServer runs in this process on clientPort, so what it receives lands in the
        // same MessageQueue that is checked below.
        ClientServer bob = new ClientServer(clientPort);
        bob.start();
        addServerUser("bob", "1", SendReceiveMode.RECEIVE, false, false, "127.0.0.1:" + clientPort);
        try {
            String response = message("bob");
            assertTrue(response, NetUtils.isSuccessReponse(response));
        } finally {
            // Stopped in finally so the port is freed even when the assertion fails.
            bob.stop();
        }
        MessageRequest received = MessageQueue.getRequests().get(0);
        assertEquals(MessageSentReceived.RECEIVED, received.getMessageState());
        assertEquals("Tavolo 4", received.getContent());
    }

    @Test
    public void unknownOrNotLoggedUserIsInvalidParams() throws Exception {
        addServerUser("carol", "1", SendReceiveMode.RECEIVE, false, false, "");
        // -32602 is the JSON-RPC 2.0 invalid-params code: "nobody" is not a registered user, carol
        // has an empty address, and neither call may queue anything.
        assertEquals(-32602, errorCode(message("nobody")));
        assertEquals(-32602, errorCode(message("carol")));
        assertTrue(MessageQueue.getRequests().isEmpty());
    }

    @Test
    public void userListGoesOutWithoutPasswords() throws Exception {
        addServerUser("bob", "1234", SendReceiveMode.RECEIVE, false, false, "");
        String response = post(server, "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"get_users\",\"params\":{\"requestId\":3}}");
        JsonObject bob = JsonParser.parseString(response).getAsJsonObject().getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals("bob", bob.get("username").getAsString());
        // The password was stored as "1234" but comes back empty in the list.
        assertEquals("", bob.get("password").getAsString());
    }

    @Test
    public void unknownMethodIsAServerError() throws Exception {
        // An unknown method name, here sent without params, gets -32000 rather than the
        // invalid-params code.
        assertEquals(-32000, errorCode(post(server, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"nope\"}")));
    }
}
