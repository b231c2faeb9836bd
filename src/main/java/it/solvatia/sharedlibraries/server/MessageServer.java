/*
 * Runs an embedded HTTP server that handles the JSON-RPC methods sync, message and get_users, sent
 * as POST bodies. serve checks the request, notifies the optional listener, routes the body
 * through processRequest and returns the resulting JSON, turning each failure into a JSON-RPC
 * error body. sync checks a user's name and password against the stored user list, saves the
 * address the client now reports and answers with the full list. get_users returns the list with
 * passwords blanked. message looks up the address stored for the request's user name and forwards
 * the message there through RequestHelper, returning that call's reply. The user list and settings
 * are read and written through ApplicationHelper, using the Android context given at construction.
 */
package it.solvatia.sharedlibraries.server;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.RequestHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.jsonrpc2.ErrorData;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRCP2MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2GetUsersRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2StringError;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2SyncRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2getUsersResponse;
import it.solvatia.sharedlibraries.server.RPCcomunications.RPCException;
import it.solvatia.sharedlibraries.server.RPCcomunications.RPCServerMethod;
import it.solvatia.sharedlibraries.server.RPCcomunications.ServerErrorCodeType;

import java.util.HashMap;
import java.util.Map;

public class MessageServer extends NanoHTTPD {

    /**
     * Passed to every ApplicationHelper and RequestHelper call; the server keeps it for as long as
     * it lives.
     */
    private Context context;

    public MessageServer(int port, Context context) {
        super(port);
        this.context = context;
    }

    public interface OnServerEvent {
        void onResponse(String response);
        void onPostDataReceived(String data);
        void onError(String err);
    }

    /**
     * Optional; every notification below checks it for null first.
     */
    private OnServerEvent onServerEvent;

    public void setOnServerEvent(OnServerEvent onServerEvent) {
        this.onServerEvent = onServerEvent;
    }

    @Override
    public Response serve(IHTTPSession session) {

        try {

            Method method = session.getMethod();
            // A non-POST method goes to the generic catch and gets an error reply with id 0.
            if (!method.equals(Method.POST)) {
                throw new Exception("error : Session method not supported (" + method.toString() + ").");
            }

            Map<String, String> files = new HashMap<String, String>();
            session.parseBody(files);

            String requestJson = files.get("postData");
            // A missing body is rejected before the listener or the JSON parser sees it, and it
            // also ends in the generic catch.
            if (requestJson == null)
                throw new Exception("error: null request data");

            if (onServerEvent != null)
                onServerEvent.onPostDataReceived(requestJson);

            String msgResponse = processRequest(requestJson);

            if (onServerEvent != null)
                onServerEvent.onResponse(msgResponse);

            return newFixedLengthResponse(msgResponse);

        } catch (RPCException rpcEx) {

            if (onServerEvent != null)
                onServerEvent.onError(rpcEx.getMessage());

            // A code that maps to NO_ERROR is reported as SERVER_ERROR_GENERIC, so a failed call
            // never carries a no-error code.
            ServerErrorCodeType customErrorCode = ServerErrorCodeType.getErrorCodeType(rpcEx.getErrorCode());
            if (customErrorCode == ServerErrorCodeType.NO_ERROR)
                customErrorCode = ServerErrorCodeType.SERVER_ERROR_GENERIC;

            // Uses the request id stored in the exception so the client can match the error to its
            // call.
            JsonRPC2StringError stringError = new JsonRPC2StringError(rpcEx.getRequestId(),
                    new ErrorData(rpcEx.getMessage(),
                            new Object(),
                            customErrorCode.getValue()));
            String errResponse = StringsHelper.toJson(stringError);
            return newFixedLengthResponse(errResponse);

        }  catch (Exception ex) {

            // Failures other than RPCException skip the listener and are only printed; the reply
            // uses id 0 because the request id is not known at this point.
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
        // Malformed JSON, or a body that is not a JSON object, throws here and ends in serve's
        // generic catch.
        JsonObject requestDataObj = parser.parse(requestJson).getAsJsonObject();
        if (requestDataObj.has("method"))
            requestMethod = requestDataObj.get("method").getAsString();

        return requestMethod;
    }

    private String processRequest(String requestJson) throws Exception {

        String responseJson = "";

        RPCServerMethod rpcMethod = RPCServerMethod.getServerMethod(getRequestMethod(requestJson));
        // A null lookup result, such as for an empty or unknown method name, is rejected as an
        // invalid method.
        if (rpcMethod == null)
            throw new Exception("error : Invalid request method.");

        // Each supported method has its own handler, and each handler parses the raw body again
        // into its own request type.
        switch (rpcMethod) {

            case sync: {
                responseJson = processSyncRequest(requestJson);
                break;
            }
            case message: {
                responseJson = processMessageRequest(requestJson);
                break;
            }
            case get_users:
                responseJson = processGetUsersRequest(requestJson);
                break;

            default:
                throw new Exception("error : Request method not supported (" + rpcMethod.toString() + ").");
        }

        return responseJson;
    }

    private String processGetUsersRequest(String requestJson) {

        // Any client may ask for the list, so it goes out without the passwords.
        Users users = ApplicationHelper.getServerUsers(context);
        for (UserData user : users)
            user.setPassword("");
        // The request id is read by parsing the body a second time as a get-users request; if that
        // parse gives null, the NullPointerException ends in serve's generic catch.
        JsonRPC2getUsersResponse usersResponse = new JsonRPC2getUsersResponse(
                StringsHelper.fromJson(requestJson, JsonRPC2GetUsersRequest.class).getRequestId(), users);
        return StringsHelper.toJson(usersResponse);
    }

    private String processMessageRequest(String requestJson) throws RPCException {

        String messageResponse = "";

        Users users = ApplicationHelper.getServerUsers(context);

        JsonRCP2MessageRequest messageRequest = StringsHelper.fromJson(requestJson, JsonRCP2MessageRequest.class);
        MessageRequest msgRequest = messageRequest.getRequestParameters();

        // The user must exist and have a stored address that is neither null nor empty; failing
        // any of these three checks gives INVALID_PARAMS with the envelope's request id.
        if (users.get(msgRequest.getUserName()) == null || users.get(msgRequest.getUserName()).getAddress() == null || users.get(msgRequest.getUserName()).getAddress().isEmpty()) {
            throw new RPCException("error : invalid destination username.", ServerErrorCodeType.INVALID_PARAMS.getValue(), messageRequest.getRequestId());
        } else {

            String address = users.get(msgRequest.getUserName()).getAddress();
            // The reply from the forwarded call is returned unchanged as this server's own reply.
            messageResponse = RequestHelper.sendMessageRequest(address, msgRequest, context);
        }

        return messageResponse;
    }

    private String processSyncRequest(String requestJson) throws RPCException {

        JsonRPC2SyncRequest rpcSyncRequest = StringsHelper.fromJson(requestJson, JsonRPC2SyncRequest.class);
        SyncRequest syncRequest = rpcSyncRequest.getRequestParameters();

        UserData userData = ApplicationHelper.getServerUsers(context).get(syncRequest.getUserName());
        // An unknown name and a wrong password (compared case-sensitively with String.equals) give
        // the same bad-login error, carrying the envelope's request id.
        if (userData == null || (!userData.getPassword().equals(syncRequest.getPassword())))
            throw new RPCException("error : bad login", ServerErrorCodeType.INVALID_PARAMS.getValue(), rpcSyncRequest.getRequestId());

        // aggiorno l'ultimo indirizzo (o posizione) key dell'estensione
        UserData newUserData = new UserData(syncRequest.getUserName(), syncRequest.getPassword(), syncRequest.getAddress(), userData.getSendReceiveMode(),
                                            userData.getConfigurationEnabled(), userData.getHiddenUser(),
                                            ApplicationHelper.getVibrationParameter(context));
        // The saved record keeps the stored send/receive mode, configuration flag and hidden flag,
        // takes name, password and address from the request, and takes the vibration value from
        // the current app setting.
        ApplicationHelper.storeSingleUserServer(context, newUserData);

        // The list is read again after the save, so it already holds the caller's new address; the
        // reply id comes from the sync parameters, while the bad-login error above used the
        // envelope's id.
        JsonRPC2getUsersResponse usersResponse = new JsonRPC2getUsersResponse(syncRequest.getRequestId(), ApplicationHelper.getServerUsers(context));
        return StringsHelper.toJson(usersResponse);
    }
}
