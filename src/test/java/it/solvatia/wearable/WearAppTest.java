/*
 * Tests for the watch app: the three-step startup (server address, user, password), the on-screen
 * KeyboardActivity used to enter text, the settings screen, the main screen that receives
 * messages, and the message list. The tests run on a 200dp square screen with native graphics, so
 * size and fit checks measure real layout. Text fields open the keyboard for result, and type
 * plays that round trip. startServerWithAlice seeds one configuring user and starts the message
 * server. startMain logs in with an empty user list, builds the main screen and idles.
 */
package it.solvatia.wearable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.R;
import it.solvatia.TestSupport;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.encryption.MD5;
import it.solvatia.sharedlibraries.helpers.ApplicationMode;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRCP2MessageRequest;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;
import it.solvatia.waitercall.StartUpActivityTest;
import it.solvatia.wearable.activities.KeyboardActivity;
import it.solvatia.wearable.activities.WearMainActivity;
import it.solvatia.wearable.activities.WearMessageActivity;
import it.solvatia.wearable.activities.WearSettingActivity;
import it.solvatia.wearable.activities.WearStartUpActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w200dp-h200dp-xhdpi")
public class WearAppTest extends TestSupport {

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE read as hidden.
     */
    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void startServerWithAlice() throws Exception {
        addServerUser("alice", "1234", SendReceiveMode.SEND_RECEIVE, true, false, "");
        AppSessionSingleton.getInstance().initMessageServer(serverPort, context);
        AppSessionSingleton.getInstance().getMessageServer().start();
    }

    /** Types on the watch keyboard that the field asked for and hands the text back. */
    private static void type(Activity screen, View field, String keys) {
        // The click must launch the keyboard for result. Otherwise there is no pending request and
        // the next line fails on null.
        field.performClick();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The keyboard is built from the field's own request, so it gets the request code the
        // screen chose and returns it on save.
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, request).setup().get();
        for (char key : keys.toCharArray()) {
            // Each character becomes a fresh Button labelled with it, which is all addText needs,
            // as keyboardEditsAndBackLeavesTheField shows.
            Button button = new Button(keyboard);
            button.setText(String.valueOf(key));
            keyboard.addText(button);
        }
        keyboard.onsaveClick(null);
        // Hands the keyboard's result to the screen, which writes the text into the field that
        // asked for it.
        shadowOf(screen).receiveResult(request, shadowOf(keyboard).getResultCode(), shadowOf(keyboard).getResultIntent());
    }

    @Test
    public void launcherOpensTheServerIpStep() throws Exception {
        Activity activity = StartUpActivityTest.launch(WearStartUpActivity.class);
        assertTrue(visible(activity, R.id.txtServerIp));
        assertFalse(visible(activity, R.id.spnUser));
        assertTrue(savePicture(activity, "watch-start.png").length() > 0);
    }

    @Test
    public void serverModeWithStoredIpOpensOnTheUserStep() throws Exception {
        // In server mode with an IP already stored, startup skips the address step: the server is
        // running and the user spinner shows with the choose-username label.
        setting(R.string.pref_general_appmode, ApplicationMode.SERVER_CLIENT.getStingValue());
        preferences.setServerIp("127.0.0.1");
        addServerUser("alice", "1234", SendReceiveMode.SEND_RECEIVE, true, false, "");
        WearStartUpActivity activity = Robolectric.buildActivity(WearStartUpActivity.class).setup().get();

        assertTrue(AppSessionSingleton.getInstance().getMessageServer().isAlive());
        assertTrue(visible(activity, R.id.spnUser));
        assertEquals(activity.getString(R.string.choose_username), ((Button) activity.findViewById(R.id.btnStartUp)).getText().toString());
    }

    @Test
    public void logInInThreeStepsWithTheKeyboard() throws Exception {
        startServerWithAlice();
        WearStartUpActivity activity = Robolectric.buildActivity(WearStartUpActivity.class).setup().get();
        // With no IP, the first step is refused with the empty-IP toast.
        activity.onClickLogin(null);
        assertEquals(activity.getString(R.string.error_startup_empty_server_ip), ShadowToast.getTextOfLatestToast());

        type(activity, activity.findViewById(R.id.txtServerIp), "127.0.0.1");
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.txtServerIp)).getText().toString());
        activity.onClickLogin(null);
        assertEquals("127.0.0.1", preferences.getServerIp());
        assertTrue(visible(activity, R.id.spnUser));
        assertEquals(1, ((android.widget.Spinner) activity.findViewById(R.id.spnUser)).getAdapter().getCount());

        // From the user step, login moves on to the password field. back returns to the user step,
        // and pressing login again moves forward once more.
        activity.onClickLogin(null);
        assertTrue(visible(activity, R.id.txtUserPassword));
        activity.back(null);
        assertTrue(visible(activity, R.id.spnUser));
        activity.onClickLogin(null);

        type(activity, activity.findViewById(R.id.txtUserPassword), "1234");
        activity.onClickLogin(null);
        assertEquals(WearMainActivity.class.getName(), nextScreen(activity));
        assertEquals("alice", preferences.getClientUsername());
        assertEquals(MD5.getHash("1234"), preferences.getClientPassword());
        // Logging in records the loopback address with clientPort as the user's address on the
        // server side.
        assertEquals("127.0.0.1:" + clientPort, preferences.getServerStoredUsers().get("alice").getAddress());
    }

    @Test
    public void keyboardEditsAndBackLeavesTheField() {
        // The request code 36 travels as an extra under the keyboard_string_request key, and
        // saving returns it as the result code.
        Intent intent = new Intent(context, KeyboardActivity.class).putExtra(context.getString(R.string.keyboard_string_request), 36);
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class, intent).setup().get();
        TextView text = keyboard.findViewById(R.id.txtText);
        Button key = new Button(keyboard);
        key.setText("8");
        // Two keys followed by three deletes leave the text empty: the third delete on empty text
        // does nothing.
        keyboard.addText(key);
        keyboard.addText(key);
        keyboard.deleteText(null);
        keyboard.deleteText(null);
        keyboard.deleteText(null);
        assertEquals("", text.getText().toString());
        keyboard.addText(key);
        keyboard.onsaveClick(null);
        assertEquals(36, shadowOf(keyboard).getResultCode());
        assertEquals("8", shadowOf(keyboard).getResultIntent().getStringExtra(context.getString(R.string.keyboard_string_edit)));

        KeyboardActivity backed = Robolectric.buildActivity(KeyboardActivity.class, intent).setup().get();
        // Leaving with back gives result code 31 instead of the requested code.
        backed.back(null);
        assertEquals(31, shadowOf(backed).getResultCode());
    }

    @Test
    public void keyboardAndSettingsFitTheWatch() {
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        assertNull(keyboard.getSupportActionBar());
        // The key rows are the siblings of the text line inside its parent. The loop starts at 1
        // to skip child 0, and every child of a row is expected to be a Button.
        ViewGroup rows = (ViewGroup) keyboard.findViewById(R.id.txtText).getParent();
        for (int r = 1; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                Button key = (Button) row.getChildAt(k);
                // The key's height minus its top and bottom padding must hold at least one line of
                // text, and the label must fit on a single line.
                assertTrue(key.getText() + " is cut", key.getHeight() - key.getTotalPaddingTop() - key.getTotalPaddingBottom() >= key.getLineHeight());
                assertEquals(1, key.getLineCount());
            }
        }

        WearSettingActivity settings = Robolectric.buildActivity(WearSettingActivity.class).setup().get();
        ArrayList<View> saveButtons = new ArrayList<>();
        // The save button is found by its label text.
        settings.getWindow().getDecorView().findViewsWithText(saveButtons, settings.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
        for (View view : Arrays.asList(settings.findViewById(R.id.txtClientPortSettings), saveButtons.get(0))) {
            // Each view is scrolled into view immediately, and then its whole height must be on
            // screen: the visible rectangle's height must equal the view's height.
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            Rect shown = new Rect();
            assertTrue(view.getHeight() > 0 && view.getGlobalVisibleRect(shown));
            assertEquals(view.getHeight(), shown.height());
        }
    }

    private WearMainActivity startMain(boolean configuration) {
        logIn("alice", SendReceiveMode.SEND_RECEIVE, configuration, new Users());
        WearMainActivity activity = Robolectric.buildActivity(WearMainActivity.class).setup().get();
        // Idles after setup so the checks in each caller start from the state the setup produced.
        idle();
        return activity;
    }

    @Test
    public void mainReceivesNotifiesVibratesAndMarksRead() throws Exception {
        // A vibration setting of "4" must produce one vibration of {0, 4000}. A repeat of -1 means
        // the pattern plays once.
        setting(R.string.vibration_config_key, "4");
        WearMainActivity activity = startMain(true);
        assertEquals("alice", ((TextView) activity.findViewById(R.id.lblLoggedUser)).getText().toString());
        assertTrue(visible(activity, R.id.btnMainWearSettings));

        MessageRequest message = new MessageRequest(3, "bob", "alice", "Tavolo 2", MessageSentReceived.SENT);
        // The message is posted as a JSON-RPC 2 request with id 3 and method "message" to the
        // client's own listening address, which is how it arrives in the app.
        post("127.0.0.1:" + clientPort, StringsHelper.toJson(new JsonRCP2MessageRequest(3, "message", message)));
        idle();

        RecyclerView list = laidOut(activity.findViewById(R.id.rcvMessages));
        // The received message shows as one row and produces exactly one notification.
        assertEquals(1, list.getAdapter().getItemCount());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Android 8 and later drop a notification without a channel unless the app targets below 26.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O
                || notification.getChannelId() != null && notifications.getNotificationChannel(notification.getChannelId()) != null);
        // The notification carries no delete intent.
        assertNull(notification.deleteIntent);
        // One vibration, as long as the stored value in seconds.
        assertArrayEquals(new long[]{0, 4000}, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        assertEquals(-1, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getRepeat());

        // A right swipe marks the message as read in the static queue.
        swipeCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        assertTrue(MessageQueue.getRequests().get(0).isRead());

        activity.startMessages(null);
        assertEquals(WearMessageActivity.class.getName(), nextScreen(activity));
        activity.startSettings(null);
        assertEquals(WearSettingActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void mainHidesSettingsAndLogsOutOnLongPress() {
        WearMainActivity activity = startMain(false);
        // A user logged in without configuration rights does not see the settings button.
        assertFalse(visible(activity, R.id.btnMainWearSettings));

        // A long press on the user label asks for confirmation to log out. Confirming clears the
        // stored username, stops the client server, finishes the screen and opens the start
        // screen.
        activity.findViewById(R.id.lblLoggedUser).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", preferences.getClientUsername());
        assertFalse(AppSessionSingleton.getInstance().getClientServer().isAlive());
        assertEquals(WearStartUpActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void messagesScreenClearsAfterConfirmingAndGoesBack() {
        logIn("alice", SendReceiveMode.SEND_RECEIVE, false, new Users());
        // The main screen is built first. The message is then queued and the main screen paused
        // before the message list is opened, so its later resume shows the refresh.
        ActivityController<WearMainActivity> main = Robolectric.buildActivity(WearMainActivity.class).setup();
        MessageQueue.addRequest(new MessageRequest(1, "bob", "alice", "Tavolo 1", MessageSentReceived.RECEIVED));
        idle();
        main.pause();
        WearMessageActivity activity = Robolectric.buildActivity(WearMessageActivity.class).setup().get();
        RecyclerView list = laidOut(activity.findViewById(R.id.rcvMessageRequests));
        assertEquals(1, list.getAdapter().getItemCount());

        activity.onDeleteClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog leaves the queue untouched; only the positive button clears it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, MessageQueue.getRequests().size());
        activity.onDeleteClick(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(MessageQueue.getRequests().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());

        // The back button finishes the message screen.
        activity.onBackButtonClick(null);
        assertTrue(activity.isFinishing());
        // Back on the main screen, it shows what the queue holds now.
        main.resume();
        assertEquals(0, laidOut(main.get().findViewById(R.id.rcvMessages)).getAdapter().getItemCount());
    }

    @Test
    public void settingsAreSavedAndUsedByTheLogIn() throws Exception {
        WearSettingActivity settings = Robolectric.buildActivity(WearSettingActivity.class).setup().get();
        EditText serverPortField = settings.findViewById(R.id.txtServerPortSettings);
        // The server port field starts filled with the stored serverPort.
        assertEquals(String.valueOf(serverPort), serverPortField.getText().toString());

        // An empty port is refused with the empty-fields toast and the screen stays open.
        serverPortField.setText("");
        settings.onSaveClick(null);
        idle();
        assertEquals(context.getString(R.string.error_fields_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        // A free port, so the server started below can listen on it.
        int newServerPort = freePort();
        type(settings, settings.findViewById(R.id.txtServerIpSettings), "127.0.0.1");
        // "80.80" is not a valid port and is refused with the invalid-port toast.
        serverPortField.setText("80.80");
        settings.onSaveClick(null);
        idle();
        assertEquals(context.getString(R.string.error_invalid_port), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // A valid port, typed through the keyboard, lets the save finish the screen.
        type(settings, serverPortField, String.valueOf(newServerPort));
        settings.onSaveClick(null);
        assertTrue(settings.isFinishing());

        // The server is started on the newly saved port. A fresh start screen that lists the one
        // seeded user shows that it connected with the IP and port saved above.
        serverPort = newServerPort;
        startServerWithAlice();
        WearStartUpActivity startUp = Robolectric.buildActivity(WearStartUpActivity.class).setup().get();
        assertEquals(1, ((android.widget.Spinner) startUp.findViewById(R.id.spnUser)).getAdapter().getCount());
    }
}
