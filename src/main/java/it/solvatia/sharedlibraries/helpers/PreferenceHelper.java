/*
 * Wraps the default SharedPreferences in typed getters and setters. Settings from the settings
 * screens use keys from string resources and are kept as text. Numbers are therefore parsed on
 * read, with the default as fallback, and written back with String.valueOf. App data such as the
 * login and the two user lists uses the fixed keys below, and lists round-trip through
 * StringsHelper JSON. ApplicationHelper makes a new instance per call, and every instance uses the
 * same default preferences file.
 */
package it.solvatia.sharedlibraries.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.solvatia.sharedlibraries.R;
import it.solvatia.sharedlibraries.data.Messages;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.Users;

/**
 * Reads and writes the default SharedPreferences, the same ones the settings screens edit. The
 * settings are stored as text, as EditTextPreference and ListPreference store them, and parsed
 * here. Lists are stored as JSON.
 */
public class PreferenceHelper {

    /**
     * Defaults are kept as text because they stand in for a missing text setting and are parsed
     * the same way as a stored one.
     */
    private static final String DEFAULT_SERVER_PORT = "8080";
    private static final String DEFAULT_CLIENT_PORT = "8081";
    private static final String DEFAULT_VIBRATION = "3";
    private static final String DEFAULT_GRID_SIZE = "3";

    /**
     * Plain keys rather than string resources, for values that no settings screen shows.
     * stored_users is the client's copy from the server, and server_users is the server-side list.
     */
    private static final String KEY_STORED_USERS = "stored_users";
    private static final String KEY_SERVER_USERS = "server_users";
    private static final String KEY_MESSAGES = "stored_messages";
    private static final String KEY_CLIENT_USERNAME = "client_username";
    private static final String KEY_CLIENT_PASSWORD = "client_password";
    private static final String KEY_CLIENT_ADDRESS = "client_address";
    private static final String KEY_CLIENT_SEND_RECEIVE_MODE = "client_send_receive_mode";
    private static final String KEY_CLIENT_CONFIGURATION_ENABLED = "client_configuration_enabled";

    private Context context;
    private SharedPreferences preferences;

    public PreferenceHelper(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores the defaults of the settings screens for every setting not stored yet.
     */
    public void runStartupFix() {
        // setDefaultValues with readAgain true applies each screen's XML defaults even if it ran
        // before, but only to keys with no value, so stored settings are kept.
        int[] preferenceScreens = {R.xml.pref_general, R.xml.pref_data, R.xml.pref_interface, R.xml.pref_mywaitercall};
        for (int preferenceScreen : preferenceScreens) {
            PreferenceManager.setDefaultValues(context, preferenceScreen, true);
        }
    }

    public String getString(int keyId, String defaultValue) {
        return preferences.getString(context.getString(keyId), defaultValue);
    }

    private int getInt(int keyId, String defaultValue) {
        // For example, with default "8080" and a stored "abc", the parsed default 8080 is passed
        // to tryParseInt as the fallback.
        return NumbersHelper.tryParseInt(getString(keyId, defaultValue), Integer.parseInt(defaultValue));
    }

    private void putString(String key, String value) {
        // apply changes the in-memory values at once, so a get right after sees them, and writes
        // to disk in the background.
        preferences.edit().putString(key, value).apply();
    }

    private Users readUsers(String key) {
        Users users = StringsHelper.fromJson(preferences.getString(key, ""), Users.class);
        // A missing key reads as "". When that, or any stored text, gives null from fromJson, an
        // empty Users is returned instead of null.
        return users == null ? new Users() : users;
    }

    //region client
    public void storeUsers(Users users) {
        putString(KEY_STORED_USERS, StringsHelper.toJson(users));
    }

    public Users getStoredUsers() {
        return readUsers(KEY_STORED_USERS);
    }

    public void storeClientUsername(String username) {
        putString(KEY_CLIENT_USERNAME, username);
    }

    public String getClientUsername() {
        return preferences.getString(KEY_CLIENT_USERNAME, "");
    }

    public void storeClientPassword(String password) {
        putString(KEY_CLIENT_PASSWORD, password);
    }

    public String getClientPassword() {
        return preferences.getString(KEY_CLIENT_PASSWORD, "");
    }

    public void storeClientAddress(String address) {
        putString(KEY_CLIENT_ADDRESS, address);
    }

    public void storeClientSendAndReceiveMode(SendReceiveMode sendReceiveMode) {
        putString(KEY_CLIENT_SEND_RECEIVE_MODE, sendReceiveMode.getValue());
    }

    public String getClientSendAndReceiveMode() {
        // Defaults to SEND_RECEIVE's stored value when never set.
        return preferences.getString(KEY_CLIENT_SEND_RECEIVE_MODE, SendReceiveMode.SEND_RECEIVE.getValue());
    }

    public void storeClientEnableConfigurationData(boolean enabled) {
        preferences.edit().putBoolean(KEY_CLIENT_CONFIGURATION_ENABLED, enabled).apply();
    }

    public boolean getClientEnableConfigurationData() {
        return preferences.getBoolean(KEY_CLIENT_CONFIGURATION_ENABLED, false);
    }

    public void storeVibration(long vibration) {
        // Written under the vibration resource key as text, so getVibration parses it back like a
        // settings-screen value.
        putString(context.getString(R.string.vibration_config_key), String.valueOf(vibration));
    }

    public long getVibration() {
        // In seconds, with 3 as both the default and the fallback.
        return NumbersHelper.tryParseLong(getString(R.string.vibration_config_key, DEFAULT_VIBRATION), Long.parseLong(DEFAULT_VIBRATION));
    }
    //endregion

    //region server
    public void storeServerUsers(Users users) {
        putString(KEY_SERVER_USERS, StringsHelper.toJson(users));
    }

    public Users getServerStoredUsers() {
        return readUsers(KEY_SERVER_USERS);
    }
    //endregion

    //region settings
    public String getServerIp() {
        return getString(R.string.pref_general_server_ip, "");
    }

    public void setServerIp(String serverIp) {
        putString(context.getString(R.string.pref_general_server_ip), serverIp);
    }

    public int getServerPort() {
        return getInt(R.string.pref_general_server_port, DEFAULT_SERVER_PORT);
    }

    public void setServerPort(int serverPort) {
        putString(context.getString(R.string.pref_general_server_port), String.valueOf(serverPort));
    }

    public int getClientPort() {
        return getInt(R.string.pref_general_client_port, DEFAULT_CLIENT_PORT);
    }

    public void setClientPort(int clientPort) {
        putString(context.getString(R.string.pref_general_client_port), String.valueOf(clientPort));
    }

    public int getButtonGridRowSize() {
        return getInt(R.string.pref_interface_grid_rows, DEFAULT_GRID_SIZE);
    }

    public int getButtonGridColumnSize() {
        return getInt(R.string.pref_interface_grid_columns, DEFAULT_GRID_SIZE);
    }

    public void storeMessages(Messages messages) {
        putString(KEY_MESSAGES, StringsHelper.toJson(messages));
    }

    public Messages getStoredMessages() {
        // Same empty-instead-of-null rule as readUsers, applied to the message list.
        Messages messages = StringsHelper.fromJson(preferences.getString(KEY_MESSAGES, ""), Messages.class);
        return messages == null ? new Messages() : messages;
    }
    //endregion
}
