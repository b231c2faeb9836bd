/*
 * Tests for the message queue screen, the log screen, and the pruning of old entries done at
 * startup and when the main screen resumes. Each test seeds the static MessageQueue or the message
 * log file with MessageRequest objects dated a chosen number of hours back, builds a screen, and
 * checks what remains. The thresholds pinned here are two. On resume the main screen keeps a
 * received request five hours old and drops one six hours old. At startup the log keeps a line two
 * hours old and drops one three hours old.
 */
package it.solvatia.waitercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.TestSupport;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.IOHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.waitercall.activities.MainActivity;
import it.solvatia.waitercall.activities.MessageQueueManagerActivity;
import it.solvatia.waitercall.activities.StartUpActivity;
import it.solvatia.waitercall.activities.editors.LogActivity;

import java.io.File;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueAndLogTest extends TestSupport {

    /**
     * Builds a request with id 1 between two fixed users and moves its sent date hoursAgo hours
     * back from the current clock, so age-based pruning can be tested relative to now.
     */
    private static MessageRequest message(String content, MessageSentReceived state, int hoursAgo) {
        MessageRequest request = new MessageRequest(1, "bob", "alice", content, state);
        request.setSentDate(DateTime.now().minusHours(hoursAgo));
        return request;
    }

    @Test
    public void queueScreenPrunesSwipesClearsAndOpensLog() throws Exception {
        // Creates the static queue before adding to it, so this test starts from its own empty
        // queue.
        MessageQueue.createQueue();
        MessageQueue.addRequest(message("old", MessageSentReceived.RECEIVED, 6));
        MessageQueue.addRequest(message("sent", MessageSentReceived.SENT, 0));
        MessageQueue.addRequest(message("new", MessageSentReceived.RECEIVED, 0));
        MessageQueueManagerActivity activity = Robolectric.buildActivity(MessageQueueManagerActivity.class).setup().get();
        RecyclerView list = laidOut(activity.findViewById(R.id.rcvMessageRequests));
        // Three requests are queued, but the screen shows only two of them.
        assertEquals(2, list.getAdapter().getItemCount());

        // A right swipe is delivered straight to the item touch callback. laidOut runs between the
        // two swipes so that a view holder exists for position 1 when the second swipe is made.
        swipeCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        laidOut(list);
        swipeCallback(list).onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.RIGHT);
        // After both swipes, only the request at queue index 0 reads as read.
        assertTrue(MessageQueue.getRequests().get(0).isRead());
        assertEquals(false, MessageQueue.getRequests().get(1).isRead());

        // Clearing the queue needs confirmation. Once it is confirmed, both the queue and the
        // adapter are empty.
        activity.onDeleteClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MessageQueue.getRequests().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());

        // The log button opens LogActivity, and the back button opens MainActivity as an explicit
        // next screen.
        activity.startLogActivity(null);
        assertEquals(LogActivity.class.getName(), nextScreen(activity));
        activity.onBackActivityPressed(null);
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void logScreenShowsLogAndRefreshes() throws Exception {
        // The log is MessageLog.txt inside the folder returned by getLogFolder with true, which is
        // the file the log screen and startup read.
        File log = new File(ApplicationHelper.getLogFolder(context, true), "MessageLog.txt");
        MessageRequest afterMidnight = message("one", MessageSentReceived.RECEIVED, 0);
        // A sent time five minutes past midnight must show as "00:05", which pins a zero-padded,
        // 24-hour display.
        afterMidnight.setSentDate(new DateTime(2026, 12, 17, 0, 5));
        // Each log entry is one request serialized to JSON and appended to the file.
        IOHelper.appendStringToFile(StringsHelper.toJson(afterMidnight), log);
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        RecyclerView list = laidOut(activity.findViewById(R.id.lstLogMessages));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("00:05", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.lblMessageRequestDate)).getText().toString());

        // The appended second line does not appear until btnreadLogs rereads the file, after which
        // the list has two rows.
        IOHelper.appendStringToFile(StringsHelper.toJson(message("two", MessageSentReceived.RECEIVED, 0)), log);
        activity.btnreadLogs(null);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void startUpKeepsOnlyRecentLogLines() throws Exception {
        File log = new File(ApplicationHelper.getLogFolder(context, true), "MessageLog.txt");
        IOHelper.appendStringToFile(StringsHelper.toJson(message("old", MessageSentReceived.RECEIVED, 3)), log);
        IOHelper.appendStringToFile(StringsHelper.toJson(message("recent", MessageSentReceived.RECEIVED, 2)), log);
        // Building StartUpActivity is all it takes to prune the log.
        Robolectric.buildActivity(StartUpActivity.class).setup();

        // The line three hours old is gone and only the line two hours old remains.
        assertEquals(1, IOHelper.readMessageLog(log).size());
        assertEquals("recent", IOHelper.readMessageLog(log).get(0).getContent());
    }

    @Test
    public void mainScreenDropsOldRequestsOnResume() throws Exception {
        // Logs in as a receive-only user with an empty user list before the main screen is built.
        logIn("alice", SendReceiveMode.RECEIVE, false, new Users());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MessageQueue.addRequest(message("kept", MessageSentReceived.RECEIVED, 5));
        MessageQueue.addRequest(message("dropped", MessageSentReceived.RECEIVED, 6));
        // The requests are added after setup, so the pruning checked here comes from the pause and
        // resume, not from creation.
        main.pause().resume();

        assertEquals(1, MessageQueue.getRequests().size());
        assertEquals("kept", MessageQueue.getRequests().get(0).getContent());
    }
}
