/*
 * Robolectric tests of MainActivity with alice logged in, covering the grid of user buttons,
 * sending and receiving messages, the queue list with its row colours, notifications, logging out,
 * and the specific-destination warning. startAs stores four users, logs alice in with the given
 * mode, builds and sets up the activity, and calls idle() before returning it. By default bob's
 * address is a fresh free port, so sends reach him only when a test starts a ClientServer there.
 * gridButtons reads the grid row by row, and queue returns the on-screen queue list.
 */
package it.solvatia.waitercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.TestSupport;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.NetUtils;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.server.ClientServer;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRCP2MessageRequest;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;
import it.solvatia.waitercall.activities.MainActivity;
import it.solvatia.waitercall.activities.MessageQueueManagerActivity;
import it.solvatia.waitercall.activities.StartUpActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /**
     * Chosen in startAs for bob's default address; gridButtonSendsTextToThatUsersClient starts
     * bob's ClientServer on it.
     */
    private int bobPort;

    private MainActivity startAs(SendReceiveMode mode, boolean configuration, String bobAddress) throws Exception {
        bobPort = freePort();
        Users users = new Users();
        // alice is the only user with the fifth argument true; carol, below, is the only one with
        // the sixth argument true, and she never appears in the grid.
        users.add(new UserData("alice", "x", "127.0.0.1:" + clientPort, SendReceiveMode.SEND_RECEIVE, true, false, 3));
        users.add(new UserData("bob", "x", bobAddress == null ? "127.0.0.1:" + bobPort : bobAddress, SendReceiveMode.SEND_RECEIVE, false, false, 3));
        users.add(new UserData("carol", "x", "", SendReceiveMode.RECEIVE, false, true, 3));
        users.add(new UserData("dave", "x", "", SendReceiveMode.RECEIVE, false, false, 3));
        logIn("alice", mode, configuration, users);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static List<Button> gridButtons(MainActivity activity) {
        List<Button> buttons = new ArrayList<>();
        // The TableLayout is the container's first child; buttons are collected row by row, left
        // to right, which is the order the tests index.
        TableLayout grid = (TableLayout) ((LinearLayout) activity.findViewById(R.id.buttnosGridContainerLayout)).getChildAt(0);
        for (int r = 0; r < grid.getChildCount(); r++) {
            TableRow row = (TableRow) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++)
                buttons.add((Button) row.getChildAt(c));
        }
        return buttons;
    }

    private static Button gridButton(MainActivity activity, String username) {
        for (Button button : gridButtons(activity))
            if (button.getText().toString().equals(username))
                return button;
        // Fails the test when no button shows that name, instead of returning null.
        throw new AssertionError("no button for " + username);
    }

    private static RecyclerView queue(MainActivity activity) {
        return laidOut(activity.findViewById(R.id.lstMainActivityMessageQueue));
    }

    @Test
    public void sendReceiveModeShowsGridOfOtherVisibleUsers() throws Exception {
        // A 2x2 grid has 4 cells: bob and dave take the first two, alice and carol are left out,
        // and unused cells are buttons with empty text.
        setting(R.string.pref_interface_grid_rows, "2");
        setting(R.string.pref_interface_grid_columns, "2");
        MainActivity activity = startAs(SendReceiveMode.SEND_RECEIVE, true, null);

        assertEquals("alice", ((android.widget.TextView) activity.findViewById(R.id.txtLoggedUser)).getText().toString());
        List<Button> buttons = gridButtons(activity);
        assertEquals(4, buttons.size());
        assertEquals("bob", buttons.get(0).getText().toString());
        assertEquals("dave", buttons.get(1).getText().toString());
        assertEquals("", buttons.get(2).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lstMessages).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMainSettings).getVisibility());

        // A null View is enough because the method does not read its argument here.
        activity.startMessageRequestManager(null);
        assertEquals(MessageQueueManagerActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void receiveModeShowsTheQueueAlone() throws Exception {
        MainActivity activity = startAs(SendReceiveMode.RECEIVE, false, null);
        assertEquals(View.GONE, activity.findViewById(R.id.lstMessages).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttnosGridContainerLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtMessage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnMainSettings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lstMainActivityMessageQueue).getVisibility());
    }

    @Test
    public void gridButtonSendsTextToThatUsersClient() throws Exception {
        MainActivity activity = startAs(SendReceiveMode.SEND_RECEIVE, true, null);
        // Started before the click so the send has a listener, and stopped in finally to free the
        // port.
        ClientServer bob = new ClientServer(bobPort);
        bob.start();
        try {
            ((EditText) activity.findViewById(R.id.txtMessage)).setText("Tavolo 5: caffè");
            gridButton(activity, "bob").performClick();
            idle();
        } finally {
            bob.stop();
        }

        // The toast text is the send_message string, a space, "bob: " and the typed text.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.send_message) + " bob: Tavolo 5: caffè"));
        List<MessageRequest> requests = MessageQueue.getRequests();
        // Two entries in the shared queue: alice's SENT copy at index 0 and bob's RECEIVED copy at
        // index 1, and the list shows both.
        assertEquals(2, requests.size());
        assertEquals(MessageSentReceived.SENT, requests.get(0).getMessageState());
        assertEquals("bob", requests.get(0).getDestination());
        assertFalse(requests.get(0).isErrForwarding());
        // bob's ClientServer queued what it received, from alice.
        assertEquals(MessageSentReceived.RECEIVED, requests.get(1).getMessageState());
        assertEquals("alice", requests.get(1).getUserName());
        assertEquals("Tavolo 5: caffè", requests.get(1).getContent());
        assertEquals(2, queue(activity).getAdapter().getItemCount());
    }

    @Test
    public void failedSendShowsResponseAndMarksRowRed() throws Exception {
        // bob's address is a fresh free port that nothing listens on, so forwarding fails.
        MainActivity activity = startAs(SendReceiveMode.SEND_RECEIVE, true, "127.0.0.1:" + freePort());
        ((EditText) activity.findViewById(R.id.txtMessage)).setText("Ciao");
        gridButton(activity, "bob").performClick();
        idle();

        assertTrue(MessageQueue.getRequests().get(0).isErrForwarding());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.send_message) + " bob: Ciao"));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_sync)));
        // The failed row at position 0 is coloured red.
        assertEquals(activity.getColor(R.color.red), rowColor(queue(activity), 0));
    }

    @Test
    public void userWithoutAddressIsNotLogged() throws Exception {
        MainActivity activity = startAs(SendReceiveMode.SEND_RECEIVE, true, null);
        // dave has an empty address, so clicking him shows a dialog and queues nothing.
        gridButton(activity, "dave").performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(MessageQueue.getRequests().isEmpty());
        // The users are reloaded; here the server is not there.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_sync)));
    }

    @Test
    public void receivedMessageGoesOnTopWithNotificationAndLog() throws Exception {
        MainActivity activity = startAs(SendReceiveMode.SEND_RECEIVE, true, null);
        MessageRequest message = new MessageRequest(5, "bob", "alice", "Hello", MessageSentReceived.SENT);
        // Posts straight to alice's own client server on clientPort, with JSON-RPC id 5.
        String response = post("127.0.0.1:" + clientPort, StringsHelper.toJson(new JsonRCP2MessageRequest(5, "message", message)));
        idle();

        assertTrue(NetUtils.isSuccessReponse(response));
        assertEquals(MessageSentReceived.RECEIVED, MessageQueue.getRequests().get(0).getMessageState());
        RecyclerView queue = queue(activity);
        assertEquals(1, queue.getAdapter().getItemCount());
        // A received, unread row is light blue.
        assertEquals(activity.getColor(R.color.light_blue), rowColor(queue, 0));

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("bob: Hello", shadowOf(notification).getContentText().toString());
        // Swiping the notification away opens nothing.
        assertNull(notification.deleteIntent);

        // The log entry is written as JSON, so the content appears as a quoted "content" field.
        File log = new File(ApplicationHelper.getLogFolder(context, false), "MessageLog.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("\"content\":\"Hello\""));
    }

    @Test
    public void swipingAReceivedRowMarksItRead() throws Exception {
        MainActivity activity = startAs(SendReceiveMode.RECEIVE, false, null);
        MessageQueue.addRequest(new MessageRequest(1, "bob", "alice", "Hello", MessageSentReceived.RECEIVED));
        idle();
        RecyclerView queue = queue(activity);

        // A right swipe goes through the list's ItemTouchHelper callback; the list is fetched
        // again before its colour is read.
        swipeCallback(queue).onSwiped(queue.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        queue = queue(activity);

        assertTrue(MessageQueue.getRequests().get(0).isRead());
        // A read row turns green instead of light blue.
        assertEquals(activity.getColor(R.color.green), rowColor(queue, 0));
    }

    @Test
    public void logOutAsksFirst() throws Exception {
        MainActivity activity = startAs(SendReceiveMode.RECEIVE, false, null);

        // Back asks for confirmation; choosing the negative button keeps the credentials and the
        // client server running.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("alice", preferences.getClientUsername());
        assertTrue(AppSessionSingleton.getInstance().getClientServer().isAlive());

        // A long press on the user name also offers logout; the positive button clears the
        // username and password, stops the client server, opens StartUpActivity and finishes this
        // activity.
        activity.findViewById(R.id.txtLoggedUser).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", preferences.getClientUsername());
        assertEquals("", preferences.getClientPassword());
        assertFalse(AppSessionSingleton.getInstance().getClientServer().isAlive());
        assertEquals(StartUpActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void specificDestinationNotLoggedIsWarned() throws Exception {
        // Destination "1" targets the selected user, dave, who has no address, so a warning toast
        // appears at startup.
        setting(R.string.pref_mywaitercall_destination, "1");
        setting(R.string.pref_mywaitercall_destination_selection, "dave");
        MainActivity activity = startAs(SendReceiveMode.SEND_RECEIVE, true, null);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_specific_destination_not_logged)));
    }
}
