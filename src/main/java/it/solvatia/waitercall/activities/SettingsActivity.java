/*
 * Hosts the app's preference screens: the header list is picked from the application mode, and
 * each header opens one of four nested fragments. Each fragment loads its XML preferences and then
 * enables or disables items according to the app mode and send/receive mode read through
 * ApplicationHelper. A shared static listener mirrors a preference's value into its summary, and
 * bindPreferenceSummaryToValue attaches it and fires it once with the stored string so summaries
 * are right as soon as a screen opens. Every fragment's home button starts a new SettingsActivity.
 * Confirming an app-mode change may store the device IP as the server IP, then launches
 * StartUpActivity.
 */
package it.solvatia.waitercall.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import it.solvatia.sharedlibraries.data.MyWaiterCallDestinations;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.ApplicationMode;
import it.solvatia.waitercall.R;

import java.util.List;

public class SettingsActivity extends AppCompatPreferenceActivity
{
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener()
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value)
        {
            // The value arrives as an Object, so it is turned into a string before the list lookup
            // or the plain summary.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference   listPreference = (ListPreference) preference;
                int              index          = listPreference.findIndexOfValue(stringValue);
                CharSequence[]   entries        = listPreference.getEntries();

                // findIndexOfValue returns -1 when the string is not one of the entry values, for
                // example the empty default used for an unset key. The summary is then cleared to
                // null instead of indexing the entries array with a negative index.
                preference.setSummary(index >= 0 ? entries[index] : null);
            }
            else {
                preference.setSummary(stringValue);
            }

            // Returning true accepts the change so the framework persists the new value. Returning
            // false would reject it and keep the old one.
            return true;
        }
    };

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The mask isolates the screen-size bits of screenLayout. The size constants rise from
        // small to extra-large, so >= XLARGE matches only extra-large screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Reads the stored value with an empty-string default and pushes it through the listener
        // so the summary is set at once. SharedPreferences.getString throws if the key holds a
        // non-string value, so only string-backed preferences can be bound here.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the Up arrow. Each fragment handles it as android.R.id.home in its own
        // onOptionsItemSelected.
        setupActionBar();
    }

    /**
     * Set up the {@link ActionBar}, if it is available.
     */
    private void setupActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Only extra-large screens get the two-pane layout, with headers and the chosen fragment
        // side by side.
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // SERVER_CLIENT mode gets the full header set. Every other mode gets the client header
        // set, which can list fewer screens.
        if (ApplicationHelper.getAppMode(this).equals(ApplicationMode.SERVER_CLIENT)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
        else {
            loadHeadersFromResource(R.xml.pref_headers_client, target);
        }
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity calls this before creating a fragment named in an intent, and only
        // the listed class names are accepted. A new fragment class must be added here, or its
        // header will not open.
        return PreferenceFragment.class.getName().equals(fragmentName) ||
               DataPreferenceFragment.class.getName().equals(fragmentName) ||
               InterfacePreferenceFragment.class.getName().equals(fragmentName) ||
               GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
               MywaitercallPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows general preferences only.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment
    {
        private Preference setServerIP;
        private Preference appMode;
        private Preference vibrationPattern;
        private Preference serverIp;
        private Preference serverPort;
        private Preference clientPort;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The XML must be loaded before setupPreferencesEvents, because findPreference returns
            // null for keys that are not yet inflated.
            addPreferencesFromResource(R.xml.pref_general);
            // Without this call the fragment never receives the home item in
            // onOptionsItemSelected.
            setHasOptionsMenu(true);
            setupPreferencesEvents();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                // Home starts a fresh SettingsActivity on top of the stack instead of finishing
                // this one.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void setupPreferencesEvents()
        {
            appMode = findPreference(getString(R.string.pref_general_appmode));
            // The listener returns true right away, so the new mode is saved whatever the user
            // does with the dialog. The dialog only offers a yes button, which restarts through
            // StartUpActivity.
            appMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, final Object newValue) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.reboot_needed_title)
                            .setMessage(R.string.reboot_needed_preferences_change)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // newValue is the raw list value, so it is compared with the
                                    // string form of SERVER_CLIENT. Switching into that mode
                                    // stores this device's own IP as the server IP before the
                                    // restart.
                                    if (newValue.equals(ApplicationMode.SERVER_CLIENT.getStingValue()))
                                    {
                                        ApplicationHelper.setServerIp(ApplicationHelper.getDeviceIp(getActivity()), getActivity());
                                    }
                                    Intent startUpActivityIntent = new Intent(getActivity(), StartUpActivity.class);
                                    startActivity(startUpActivityIntent);
                                }
                            })
                            .setIconAttribute(android.R.attr.alertDialogIcon).show();
                    return true;
                }
            });
            vibrationPattern = findPreference(getString(R.string.vibration_config_key));
            setServerIP = findPreference(getString(R.string.pref_general_set_server_ip_as_device));
            // The vibration pattern and the "use this device as server" action are only enabled in
            // SERVER_CLIENT mode. In every other mode both are shown greyed out.
            if (ApplicationHelper.getAppMode(getActivity()).equals(ApplicationMode.SERVER_CLIENT))
            {
                vibrationPattern.setEnabled(true);
                setServerIP.setEnabled(true);
                setServerIP.setTitle(getString(R.string.pref_general_set_serverip_as_device_title)+ " (" + ApplicationHelper.getDeviceIp(getActivity())+ ")");
                setServerIP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        ApplicationHelper.setServerIp(ApplicationHelper.getDeviceIp(getActivity()), getActivity());
                        ApplicationHelper.showApplicationToast(getActivity(), getActivity().getString(R.string.server_ip_set), Toast.LENGTH_SHORT);
                        return true;
                    }
                });
            }
            else
            {
                setServerIP.setEnabled(false);
                vibrationPattern.setEnabled(false);
            }
            serverPort = findPreference(getString(R.string.pref_general_server_port));
            clientPort = findPreference(getString(R.string.pref_general_client_port));
            serverIp = findPreference(getString(R.string.pref_general_server_ip));
            // All four are bound after their enabled state is set. A disabled preference still
            // shows its stored value as its summary.
            bindPreferenceSummaryToValue(serverIp);
            bindPreferenceSummaryToValue(serverPort);
            bindPreferenceSummaryToValue(clientPort);
            bindPreferenceSummaryToValue(vibrationPattern);
        }
    }

    /**
     * This fragment shows data preferences only.
     */
    public static class DataPreferenceFragment extends PreferenceFragment
    {
        private Preference addNew;
        private Preference editDestinations;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data);
            setHasOptionsMenu(true);
            setupPreferencesEvents();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void setupPreferencesEvents()
        {
            // Both action preferences start enabled. Only CLIENT mode below turns them off.
            addNew = findPreference(getString(R.string.pref_messages_addnew));
            addNew.setEnabled(true);
            addNew.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), MessageManagerActivity.class);
                    // Opens MessageManagerActivity for a result with request code 4. The
                    // destinations editor below uses its own code, 20.
                    startActivityForResult(intent, 4);
                    return true;
                }
            });
            editDestinations = findPreference(getString(R.string.pref_messages_editDestinations));
            editDestinations.setEnabled(true);
            editDestinations.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), UsersManagerActivity.class);
                    startActivityForResult(intent, 20);
                    return true;
                }
            });
            // In CLIENT mode both actions are disabled, and adding messages is re-enabled only
            // when the stored send/receive mode equals SEND_RECEIVE's value. Other app modes keep
            // both enabled.
            if (ApplicationHelper.getAppMode(getActivity()).equals(ApplicationMode.CLIENT))
            {
                editDestinations.setEnabled(false);
                addNew.setEnabled(false);
                if (ApplicationHelper.getSendReceiveMode(getActivity()).equals(SendReceiveMode.SEND_RECEIVE.getValue()))
                {
                    addNew.setEnabled(true);
                }
            }
        }
    }

    /**
     * This fragment shows interface preferences only.
     */
    public static class InterfacePreferenceFragment extends PreferenceFragment
    {
        private Preference gridColumns;
        private Preference gridRows;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_interface);
            setHasOptionsMenu(true);
            setupPreferencesEvents();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void setupPreferencesEvents()
        {
            gridColumns = findPreference(getString(R.string.pref_interface_grid_columns));
            gridRows = findPreference(getString(R.string.pref_interface_grid_rows));
            // Both grid preferences are re-enabled first so the check below is the only thing that
            // can disable them.
            gridColumns.setEnabled(true);
            gridRows.setEnabled(true);
            // The grid size settings can only be changed when the send/receive mode equals
            // SEND_RECEIVE's value. Any other mode leaves them disabled.
            if (!ApplicationHelper.getSendReceiveMode(getActivity()).equals(SendReceiveMode.SEND_RECEIVE.getValue()))
            {
                gridColumns.setEnabled(false);
                gridRows.setEnabled(false);
            }
        }
    }

    public static class MywaitercallPreferenceFragment extends PreferenceFragment
    {
        private ListPreference destinationSelection;
        private Preference destination;
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_mywaitercall);
            setHasOptionsMenu(true);
            // setupPreferencesEvents assigns destination, which must be non-null before its
            // listener is set below.
            setupPreferencesEvents();

            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_mywaitercall_pointofsale_code)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_mywaitercall_polling_time)));

            // destinationSelection must be assigned before setupDestinationsPreference runs, since
            // that method uses it in both branches. The cast requires the XML item to be a
            // ListPreference.
            destinationSelection = (ListPreference) findPreference(getString(R.string.pref_mywaitercall_destination_selection));
            // The initial state follows the destination already stored; later changes are handled
            // by the listener.
            setupDestinationsPreference(ApplicationHelper.getMyWaiterCallDestinations(getActivity()));
            destination.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // The new value is a string holding an integer code, parsed and mapped to a
                    // MyWaiterCallDestinations constant. A non-numeric value would make
                    // Integer.parseInt throw NumberFormatException.
                    MyWaiterCallDestinations destinationCode= MyWaiterCallDestinations.getMyWaiterCallDestination(Integer.parseInt((String) newValue));
                    // The new value is passed in directly because the stored preference is only
                    // updated after this listener returns true.
                    setupDestinationsPreference(destinationCode);
                    return true;
                };
            });
        }

        /**
         * For SPECIFIC_DESTINATION it enables the list and rebuilds it from the server users,
         * using each username as both label and stored value. With users "u1" and "u2" the list
         * shows u1 and u2 and saves the chosen name. Any other destination just disables the list
         * and leaves its entries untouched.
         */
        private void setupDestinationsPreference(MyWaiterCallDestinations myWaiterCallDestinations)
        {
            if (myWaiterCallDestinations.equals(MyWaiterCallDestinations.SPECIFIC_DESTINATION))
            {
                destinationSelection.setEnabled(true);
                bindPreferenceSummaryToValue(destinationSelection);
                Users serverUsers = ApplicationHelper.getServerUsers(getActivity());
                // Both arrays are sized to the user count and filled by index, so an empty user
                // list gives an empty selection list.
                CharSequence [] entries = new CharSequence[serverUsers.size()];
                CharSequence [] values = new CharSequence[serverUsers.size()];
                for (int i = 0; i < serverUsers.size(); i++)
                {
                    entries[i] = serverUsers.get(i).getUsername();
                    values[i] = serverUsers.get(i).getUsername();
                }
                destinationSelection.setEntries(entries);
                destinationSelection.setEntryValues(values);
            }
            else
            {
                destinationSelection.setEnabled(false);
            }
        }

        @Override
            public boolean onOptionsItemSelected(MenuItem item)
        {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                // As in the other fragments, home starts a new SettingsActivity.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        private void setupPreferencesEvents()
        {
            // Only looks up the destination preference; onCreate attaches its change listener.
            destination = findPreference(getString(R.string.pref_mywaitercall_destination));


        }
    }
}
