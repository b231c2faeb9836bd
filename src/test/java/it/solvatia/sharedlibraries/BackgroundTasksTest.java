/*
 * Tests the two timer tasks started through ApplicationHelper against a live message server: the
 * client sync task, and the task that polls a MyWaiterCallService for table calls. Before each
 * test a fresh MessageQueue is created and the singleton's message server is started on
 * serverPort. Each task is fetched by name with scheduled(...) and run directly with run(), so
 * each test decides how many times it runs. The polling tests build their setup in
 * myWaiterCallTask, and stopServers resets the Joda clock and stops whatever that helper started.
 */
package it.solvatia.sharedlibraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import it.solvatia.TestSupport;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.myCallWaiterService.AddMessageRequest;
import it.solvatia.sharedlibraries.myCallWaiterService.CallWaiterMessageType;
import it.solvatia.sharedlibraries.server.ClientServer;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;

import java.util.List;
import java.util.TimerTask;

import mywaitercall.MyWaiterCallService;

import org.joda.time.DateTimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTasksTest extends TestSupport {

    /**
     * Set only by myWaiterCallTask and left null in the sync test, which is why stopServers checks
     * for null before stopping.
     */
    private MyWaiterCallService service;
    private ClientServer bob;

    @Before
    public void startServers() throws Exception {
        MessageQueue.createQueue();
        AppSessionSingleton.getInstance().initMessageServer(serverPort, context);
        AppSessionSingleton.getInstance().getMessageServer().start();
    }

    @After
    public void stopServers() {
        // Undoes the fixed clock set in tableCallsGoToEveryLoggedUserOnce, so later tests do not
        // run with frozen Joda time.
        DateTimeUtils.setCurrentMillisSystem();
        if (service != null)
            service.stop();
        if (bob != null)
            bob.stop();
    }

    @Test
    public void clientSyncIsScheduledOnceAndRefreshesAddressAndUsers() throws Exception {
        addServerUser("alice", "pw", SendReceiveMode.SEND_RECEIVE, true, false, "");
        logIn("alice", SendReceiveMode.SEND_RECEIVE, true, new Users());
        ApplicationHelper.startClientSyncTask(context);
        TimerTask sync = scheduled("clientSyncTask");
        // Starting the task a second time must hand back the same TimerTask, so the sync is
        // scheduled once rather than twice.
        ApplicationHelper.startClientSyncTask(context);
        assertSame(sync, scheduled("clientSyncTask"));

        sync.run();
        assertEquals("127.0.0.1:" + clientPort, preferences.getServerStoredUsers().get("alice").getAddress());
        assertEquals("127.0.0.1:" + clientPort, preferences.getStoredUsers().get("alice").getAddress());
    }

    private TimerTask myWaiterCallTask(String destination) throws Exception {
        int servicePort = freePort();
        service = new MyWaiterCallService(servicePort);
        service.start();
        int bobPort = freePort();
        bob = new ClientServer(bobPort);
        bob.start();
        // Starts alice's own client server on clientPort, which is the address she is registered
        // with below.
        AppSessionSingleton.getInstance().initClientServer(context);
        // Three users for the poll to choose from: alice and bob have addresses and carol has
        // none, so the counts in the tests below leave carol out.
        addServerUser("alice", "pw", SendReceiveMode.SEND_RECEIVE, true, false, "127.0.0.1:" + clientPort);
        addServerUser("bob", "pw", SendReceiveMode.RECEIVE, false, false, "127.0.0.1:" + bobPort);
        addServerUser("carol", "pw", SendReceiveMode.RECEIVE, false, false, "");
        // Points the task at the local service, accepts only point-of-sale code POS1 and names bob
        // as the specific destination; the test passes in destination "0" or "1".
        setting(R.string.pref_mywaitercall_service_address, "127.0.0.1:" + servicePort);
        setting(R.string.pref_mywaitercall_pointofsale_code, "POS1");
        setting(R.string.pref_mywaitercall_destination, destination);
        setting(R.string.pref_mywaitercall_destination_selection, "bob");
        ApplicationHelper.startMyWaiterCallServiceTask(context);

        // One call for POS1 and one for POS2; only the POS1 bill from table T5 matches the
        // configured code.
        post("127.0.0.1:" + servicePort + "/messages", StringsHelper.toJson(
                new AddMessageRequest("Il conto", CallWaiterMessageType.BILL, "POS1", "", "T5")));
        post("127.0.0.1:" + servicePort + "/messages", StringsHelper.toJson(
                new AddMessageRequest("Acqua", CallWaiterMessageType.ORDER_BEVERAGE, "POS2", "", "T9")));
        // Returned without being run, so each test controls the number of polls.
        return scheduled("myCallWaiterServiceTask");
    }

    @Test
    public void tableCallsGoToEveryLoggedUserOnce() throws Exception {
        // The clock stands still, so the call arrives within the second that both polls ask from.
        DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis());
        TimerTask task = myWaiterCallTask("0");
        // Two polls in a row; the second must not forward the T5 bill again.
        task.run();
        task.run();

        List<MessageRequest> received = MessageQueue.getRequests();
        // 2 = one copy for alice and one for bob, the two users with an address; the POS2 call and
        // carol add nothing.
        assertEquals(2, received.size());
        for (MessageRequest request : received) {
            assertEquals(MessageSentReceived.RECEIVED, request.getMessageState());
            assertEquals("T5", request.getUserName());
            // The user name carries the table, and the content is the call type, a colon and the
            // text.
            assertEquals("BILL: Il conto", request.getContent());
        }
        assertTrue(received.get(0).getDestination().equals("bob") || received.get(1).getDestination().equals("bob"));

        // A call posted between two polls goes out at the next one.
        post("127.0.0.1:" + service.getListeningPort() + "/messages", StringsHelper.toJson(
                new AddMessageRequest("Il caffè è freddo", CallWaiterMessageType.WAITER_CALL, "POS1", "", "T7")));
        // The third poll adds only the new call, one copy per user, so 2 + 2 = 4, and the newest
        // request sits at index 0.
        task.run();
        assertEquals(4, MessageQueue.getRequests().size());
        assertEquals("WAITER_CALL: Il caffè è freddo", MessageQueue.getRequests().get(0).getContent());
    }

    @Test
    public void tableCallsGoOnlyToTheSpecificDestination() throws Exception {
        // Destination "1" sends only to the user named in the selection setting, bob, so exactly
        // one request is queued.
        myWaiterCallTask("1").run();

        List<MessageRequest> received = MessageQueue.getRequests();
        assertEquals(1, received.size());
        assertEquals("bob", received.get(0).getDestination());
    }
}
