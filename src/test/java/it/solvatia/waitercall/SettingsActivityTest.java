/*
 * Tests for SettingsActivity, a PreferenceActivity whose header count and enabled fields depend on
 * the stored app mode and the client's send/receive mode. open builds the activity directly on one
 * fragment via EXTRA_SHOW_FRAGMENT with headers hidden. It keeps the activity in a field for later
 * toast and nextScreen checks and returns the first fragment. find looks up a preference by the
 * string resource holding its key. serverMode must be called before an activity is built, because
 * the checks show the mode is read when the activity is created.
 */
package it.solvatia.waitercall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.AlertDialog;

import it.solvatia.TestSupport;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.helpers.ApplicationMode;
import it.solvatia.waitercall.activities.MessageManagerActivity;
import it.solvatia.waitercall.activities.SettingsActivity;
import it.solvatia.waitercall.activities.StartUpActivity;
import it.solvatia.waitercall.activities.UsersManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends TestSupport {

    /**
     * The activity built by the latest call to open; each call replaces it.
     */
    private SettingsActivity activity;

    private void serverMode() {
        setting(R.string.pref_general_appmode, ApplicationMode.SERVER_CLIENT.getStingValue());
    }

    private PreferenceFragment open(Class<? extends PreferenceFragment> fragment) {
        Intent intent = new Intent(context, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Assumes the shown fragment is the first one the framework fragment manager holds.
        // PreferenceFragment is a platform fragment, so getFragmentManager is used rather than a
        // support manager.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static Preference find(PreferenceFragment fragment, int keyId) {
        // Preference keys are string resources, so the key is resolved through the fragment's
        // getString first.
        return fragment.findPreference(fragment.getString(keyId));
    }

    @Test
    public void headersFollowTheMode() {
        SettingsActivity client = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // In the default client mode the header list has three entries and the action bar is
        // showing.
        assertEquals(3, client.getListAdapter().getCount());
        assertTrue(client.getSupportActionBar().isShowing());

        serverMode();
        SettingsActivity server = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Server mode adds one header, for four in all.
        assertEquals(4, server.getListAdapter().getCount());
    }

    @Test
    public void generalSettingsInServerMode() {
        serverMode();
        PreferenceFragment general = open(SettingsActivity.GeneralPreferenceFragment.class);
        // The port preference's summary shows the server port from the test setup.
        assertEquals(String.valueOf(serverPort), find(general, R.string.pref_general_server_port).getSummary());

        Preference setServerIp = find(general, R.string.pref_general_set_server_ip_as_device);
        assertTrue(setServerIp.isEnabled());
        // Clicking the set-as-device preference stores the loopback address as the server IP in
        // this environment and shows a confirmation toast.
        setServerIp.getOnPreferenceClickListener().onPreferenceClick(setServerIp);
        idle();
        assertEquals("127.0.0.1", preferences.getServerIp());
        assertEquals(activity.getString(R.string.server_ip_set), ShadowToast.getTextOfLatestToast());

        Preference appMode = find(general, R.string.pref_general_appmode);
        // The IP is cleared first, so the assertion below proves the mode change filled it in
        // again.
        preferences.setServerIp("");
        // Switching the mode to server-client opens a confirmation dialog. Confirming it stores
        // the IP and restarts at StartUpActivity.
        appMode.getOnPreferenceChangeListener().onPreferenceChange(appMode, ApplicationMode.SERVER_CLIENT.getStingValue());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("127.0.0.1", preferences.getServerIp());
        assertEquals(StartUpActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void clientModeDisablesServerFields() {
        // A receive-only client gets the set-IP, vibration, message editor, destination editor and
        // grid-row fields disabled.
        preferences.storeClientSendAndReceiveMode(SendReceiveMode.RECEIVE);
        PreferenceFragment general = open(SettingsActivity.GeneralPreferenceFragment.class);
        assertFalse(find(general, R.string.pref_general_set_server_ip_as_device).isEnabled());
        assertFalse(find(general, R.string.vibration_config_key).isEnabled());

        PreferenceFragment data = open(SettingsActivity.DataPreferenceFragment.class);
        assertFalse(find(data, R.string.pref_messages_addnew).isEnabled());
        assertFalse(find(data, R.string.pref_messages_editDestinations).isEnabled());

        PreferenceFragment grid = open(SettingsActivity.InterfacePreferenceFragment.class);
        assertFalse(find(grid, R.string.pref_interface_grid_rows).isEnabled());

        // Switching the client to send and receive enables the message editor again once the
        // fragment is rebuilt.
        preferences.storeClientSendAndReceiveMode(SendReceiveMode.SEND_RECEIVE);
        data = open(SettingsActivity.DataPreferenceFragment.class);
        assertTrue(find(data, R.string.pref_messages_addnew).isEnabled());
    }

    @Test
    public void dataHeaderOpensTheManagers() {
        serverMode();
        PreferenceFragment data = open(SettingsActivity.DataPreferenceFragment.class);
        // The two data preferences launch the message manager and the user manager respectively.
        Preference messages = find(data, R.string.pref_messages_addnew);
        messages.getOnPreferenceClickListener().onPreferenceClick(messages);
        assertEquals(MessageManagerActivity.class.getName(), nextScreen(activity));
        Preference users = find(data, R.string.pref_messages_editDestinations);
        users.getOnPreferenceClickListener().onPreferenceClick(users);
        assertEquals(UsersManagerActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void specificDestinationListsTheServerUsers() {
        serverMode();
        // Two server users are seeded, one allowed to configure and one receive-only.
        addServerUser("alice", "1", SendReceiveMode.SEND_RECEIVE, true, false, "");
        addServerUser("bob", "1", SendReceiveMode.RECEIVE, false, false, "");
        PreferenceFragment myWaiterCall = open(SettingsActivity.MywaitercallPreferenceFragment.class);
        ListPreference selection = (ListPreference) find(myWaiterCall, R.string.pref_mywaitercall_destination_selection);
        // The destination selection list starts disabled.
        assertFalse(selection.isEnabled());

        Preference destination = find(myWaiterCall, R.string.pref_mywaitercall_destination);
        // Changing the destination preference to "1" enables the selection list and fills it with
        // one entry per server user. Its values are the usernames in stored order, so index 1 is
        // the second user.
        destination.getOnPreferenceChangeListener().onPreferenceChange(destination, "1");
        assertTrue(selection.isEnabled());
        assertEquals(2, selection.getEntries().length);
        assertEquals("bob", selection.getEntryValues()[1]);
    }
}
