/*
 * Stand-in for the MyWaiterCall web service, which is not to be had here. It keeps the table calls
 * posted to it and answers the server phone's polls with the calls of one point of sale since a
 * date. Start it with the README command; the MyWaiterCall settings point at it.
 *
 *   POST /messages      body: an AddMessageRequest; stored with a new id and status NEW
 *   POST /messages/get  body: a WaiterCallServiceGetMessagesRequest; answers a JSON array of
 *                       AddMessageRequest of that point of sale received since FromDate
 */
package mywaitercall;

import fi.iki.elonen.NanoHTTPD;

import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.myCallWaiterService.AddMessageRequest;
import it.solvatia.sharedlibraries.myCallWaiterService.WaiterCallServiceGetMessagesRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class MyWaiterCallService extends NanoHTTPD {

    private final List<AddMessageRequest> calls = new ArrayList<>();
    private final List<DateTime> received = new ArrayList<>();

    public MyWaiterCallService(int port) {
        super("127.0.0.1", port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            String body = files.get("postData");
            if (!Method.POST.equals(session.getMethod()) || body == null)
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "POST a JSON body");

            if (session.getUri().equals("/messages"))
                return newFixedLengthResponse(StringsHelper.toJson(addCall(StringsHelper.fromJson(body, AddMessageRequest.class))));
            if (session.getUri().equals("/messages/get"))
                return newFixedLengthResponse(StringsHelper.toJson(getCalls(StringsHelper.fromJson(body, WaiterCallServiceGetMessagesRequest.class))));
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        } catch (IOException | ResponseException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    private synchronized AddMessageRequest addCall(AddMessageRequest call) {
        call.setId(calls.size() + 1);
        call.setStatus(AddMessageRequest.STATUS_NEW);
        calls.add(call);
        received.add(DateTime.now());
        return call;
    }

    private synchronized List<AddMessageRequest> getCalls(WaiterCallServiceGetMessagesRequest request) {
        DateTime fromDate = DateTimeFormat.forPattern(ApplicationHelper.MYWAITERCALL_DATE_PATTERN).parseDateTime(request.getFromDate());
        List<AddMessageRequest> result = new ArrayList<>();
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).getPointOfSaleCode().equals(request.getPointOfSaleCode()) && !received.get(i).isBefore(fromDate))
                result.add(calls.get(i));
        }
        return result;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new MyWaiterCallService(port).start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("MyWaiterCall stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
