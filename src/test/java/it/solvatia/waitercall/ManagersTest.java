/*
 * Robolectric tests for the message manager and user manager screens and their editor activities.
 * Each test builds a manager activity and triggers a create, a long-press edit or a
 * select-and-delete. When an editor is involved, the test drives the editor the manager launched
 * for result, feeds the editor's result back, and checks what the stored preferences and the list
 * adapter hold afterwards. openEditor and returnResult must run as a pair and in that order.
 * openEditor only peeks at the pending start request and builds the editor from it. returnResult
 * then takes that same request and delivers the editor's result to the manager. Deletions go
 * through confirm, which accepts the newest dialog.
 */
package it.solvatia.waitercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import it.solvatia.TestSupport;
import it.solvatia.sharedlibraries.data.Messages;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.encryption.MD5;
import it.solvatia.sharedlibraries.helpers.NetUtils;
import it.solvatia.sharedlibraries.helpers.RequestHelper;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;
import it.solvatia.waitercall.activities.MessageManagerActivity;
import it.solvatia.waitercall.activities.UsersManagerActivity;
import it.solvatia.waitercall.activities.editors.MessageEditorActivity;
import it.solvatia.waitercall.activities.editors.UserEditorActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest extends TestSupport {

    /** Opens the editor that the manager asked for, lets it act, and hands its result back. */
    private <T extends Activity> T openEditor(Activity manager, Class<T> editor) {
        // Peeks instead of taking, so the request stays queued for returnResult. If the manager
        // started nothing for result, the peek yields null and dereferencing it fails the test
        // here.
        Intent request = shadowOf(manager).peekNextStartedActivityForResult().intent;
        // Checks that the manager launched the expected editor class before building it, so a
        // wrong target fails at this point rather than somewhere inside the editor.
        assertEquals(editor.getName(), request.getComponent().getClassName());
        // The editor is built from the very intent the manager sent. Whatever the manager put in
        // it, such as the item chosen by a long press, reaches the editor as it would in the app.
        return Robolectric.buildActivity(editor, request).setup().get();
    }

    /**
     * Takes the request that openEditor left queued and hands the editor's result code and result
     * intent to the manager, as a finished child activity would. Call it only after the editor has
     * saved, since it delivers whatever result the editor holds at that moment.
     */
    private static void returnResult(Activity manager, Activity editor) {
        Intent request = shadowOf(manager).getNextStartedActivityForResult().intent;
        shadowOf(manager).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /**
     * Clicks the positive button of the most recent dialog, which must be an androidx AlertDialog
     * or the cast fails. It then idles so the caller's assertions see the effect of the click.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void presetMessagesAreAddedEditedAndDeleted() {
        // Seeds two preset messages, so positions 0 and 1 are known for the long-press and delete
        // steps below.
        preferences.storeMessages(new Messages(Arrays.asList("uno", "due")));
        MessageManagerActivity manager = Robolectric.buildActivity(MessageManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.lstMessageEditor);

        manager.onCreateClick(null);
        MessageEditorActivity editor = openEditor(manager, MessageEditorActivity.class);
        // Saving with the text still empty is refused: the editor does not finish, so no result is
        // handed back for this attempt.
        editor.onSaveMessageClick(null);
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.txtMessageStringEditor)).setText("tre");
        editor.onSaveMessageClick(null);
        // After the second, valid save the new message is appended at the end, so two messages
        // become three.
        returnResult(manager, editor);
        assertEquals(Arrays.asList("uno", "due", "tre"), preferences.getStoredMessages());

        // Calls the long-press listener directly with position 0 and id 0, which opens the editor
        // prefilled with the first message.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        editor = openEditor(manager, MessageEditorActivity.class);
        EditText text = editor.findViewById(R.id.txtMessageStringEditor);
        assertEquals("uno", text.getText().toString());
        text.setText("primo");
        editor.onSaveMessageClick(null);
        returnResult(manager, editor);
        // The edit replaces the message in place at index 0 rather than appending a new one.
        assertEquals(Arrays.asList("primo", "due", "tre"), preferences.getStoredMessages());

        // Clicking row 1 selects the second message as the delete target. onDeleteClick only asks
        // for confirmation, and the list shrinks from three entries to two in both preferences and
        // adapter only after confirm.
        list.performItemClick(list.getChildAt(1), 1, 1);
        manager.onDeleteClick(null);
        confirm();
        assertEquals(Arrays.asList("primo", "tre"), preferences.getStoredMessages());
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Stores one server user who sends and receives and, as userEditorRefusesBadInput shows, is
     * the only one allowed to configure. The user is stored before the manager is built, so the
     * manager's list starts with exactly one row.
     */
    private UsersManagerActivity usersManager() throws Exception {
        addServerUser("alice", "1234", SendReceiveMode.SEND_RECEIVE, true, false, "");
        return Robolectric.buildActivity(UsersManagerActivity.class).setup().get();
    }

    @Test
    public void newUserGetsItsPasswordThroughTheDialogAndCanLogIn() throws Exception {
        UsersManagerActivity manager = usersManager();
        manager.onCreateClick(null);
        UserEditorActivity editor = openEditor(manager, UserEditorActivity.class);
        ((EditText) editor.findViewById(R.id.txtUsernameUserEditor)).setText("bob");
        // The password is not a field of the editor form. It is set through a dialog whose view is
        // a single EditText, and the positive button commits it.
        editor.onEditPasswordClick(null);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("5678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        editor.onSaveUserClick(null);
        returnResult(manager, editor);

        // The stored password is the MD5 hash of what was typed, not the plain text.
        assertEquals(MD5.getHash("5678"), preferences.getServerStoredUsers().get("bob").getPassword());
        // The manager's list now has two rows: the seeded user and the new one.
        assertEquals(2, ((ListView) manager.findViewById(R.id.lstDestinationEditor)).getAdapter().getCount());

        // The users stored here are the ones the MessageServer logs in.
        AppSessionSingleton.getInstance().initMessageServer(serverPort, context);
        AppSessionSingleton.getInstance().getMessageServer().start();
        String server = "127.0.0.1:" + serverPort;
        // Both the seeded user and the new user sync with their hashed passwords, each giving its
        // own client address as the last argument.
        assertTrue(NetUtils.isSuccessReponse(RequestHelper.sendSyncRequest(server, "alice", MD5.getHash("1234"), "127.0.0.1:1", context)));
        assertTrue(NetUtils.isSuccessReponse(RequestHelper.sendSyncRequest(server, "bob", MD5.getHash("5678"), "127.0.0.1:2", context)));
    }

    @Test
    public void userEditorRefusesBadInput() throws Exception {
        UsersManagerActivity manager = usersManager();
        manager.onCreateClick(null);
        UserEditorActivity editor = openEditor(manager, UserEditorActivity.class);
        // An empty form is refused with the empty-fields toast.
        editor.onSaveUserClick(null);
        assertEquals(editor.getString(R.string.error_fields_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) editor.findViewById(R.id.txtUsernameUserEditor)).setText("alice");
        // A username that already exists is refused and the editor stays open.
        editor.onSaveUserClick(null);
        idle();
        assertEquals(editor.getString(R.string.error_username_already_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // alice is the only user allowed to configure: editing that away is refused.
        ListView list = manager.findViewById(R.id.lstDestinationEditor);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        editor = openEditor(manager, UserEditorActivity.class);
        ((CheckBox) editor.findViewById(R.id.chkConfigurationEnable)).setChecked(false);
        editor.onSaveUserClick(null);
        idle();
        assertEquals(editor.getString(R.string.error_no_users_with_config_enabled), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void usersAreEditedAndDeletedAfterConfirming() throws Exception {
        UsersManagerActivity manager = usersManager();
        // The second user is added after usersManager has already built a manager, so a fresh
        // manager is built here to load both users and the first instance is dropped.
        addServerUser("bob", "5678", SendReceiveMode.SEND_RECEIVE, false, false, "");
        manager = Robolectric.buildActivity(UsersManagerActivity.class).setup().get();
        ListView list = manager.findViewById(R.id.lstDestinationEditor);

        // Row 1 is the second user, as the deletion at the end of this test confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        UserEditorActivity editor = openEditor(manager, UserEditorActivity.class);
        ((CheckBox) editor.findViewById(R.id.chkHiddenUser)).setChecked(true);
        editor.onSaveUserClick(null);
        returnResult(manager, editor);
        assertTrue(preferences.getServerStoredUsers().get("bob").getHiddenUser());
        // Changing only the hidden flag leaves the stored hash as it was, so saving does not hash
        // the existing password a second time.
        assertEquals(MD5.getHash("5678"), preferences.getServerStoredUsers().get("bob").getPassword());

        // The last user allowed to configure stays.
        list.performItemClick(list.getChildAt(0), 0, 0);
        manager.onDeleteClick(null);
        confirm();
        // Deleting row 0 is refused even after confirming, because it would leave no user allowed
        // to configure.
        assertEquals(manager.getString(R.string.error_no_users_with_config_enabled), ShadowToast.getTextOfLatestToast());

        // Deleting row 1 removes the second user from preferences and leaves one row in the
        // adapter.
        list.performItemClick(list.getChildAt(1), 1, 1);
        manager.onDeleteClick(null);
        confirm();
        assertNull(preferences.getServerStoredUsers().get("bob"));
        assertEquals(1, list.getAdapter().getCount());
    }
}
