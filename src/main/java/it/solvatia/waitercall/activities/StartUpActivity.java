/*
 * Login entry screen. In SERVER_CLIENT mode it starts the in-process message server, held once in
 * AppSessionSingleton, and a service task. It creates the notification channel, seeds default
 * messages when none are stored, and enables or disables its buttons by a license expiry check.
 * setupInterface switches between a server-IP form and a login form, whose user spinner is filled
 * by a synchronous get-users request. onLoginClick reads the button label to pick between saving
 * the IP and logging in, and a successful login stores the server's data for the chosen user and
 * opens MainActivity. onResume asks once for storage or media permissions and rebuilds the
 * interface.
 */
package it.solvatia.waitercall.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.solvatia.sharedlibraries.adapters.UsersAdapter;
import it.solvatia.sharedlibraries.data.Messages;
import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.encryption.MD5;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.ApplicationMode;
import it.solvatia.sharedlibraries.helpers.NetUtils;
import it.solvatia.sharedlibraries.helpers.PreferenceHelper;
import it.solvatia.sharedlibraries.helpers.RequestHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2getUsersResponse;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;
import it.solvatia.waitercall.NotificationHelper;
import it.solvatia.waitercall.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartUpActivity extends AppCompatActivity {

    private Button btnLogin;
    private Spinner spnUsers;
    private EditText txtServerIp;
    private EditText txtPassword;
    private TextView lblServerIp;
    private TextView lblPasswordStartUp;
    private TextView lblUsernameStartUp;
    private PreferenceHelper preferenceHelper;
    /**
     * Stops checkPermissions from running on every onResume. The permission dialog itself pauses
     * and resumes the activity, and the flag only lasts as long as this activity instance.
     */
    private boolean permissionsAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);

        spnUsers = (Spinner) findViewById(R.id.spnUsername);
        txtServerIp = (EditText) findViewById(R.id.txtServerIp);
        lblServerIp = (TextView) findViewById(R.id.lblServerIp);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        preferenceHelper = new PreferenceHelper(this);
        lblPasswordStartUp = (TextView) findViewById(R.id.lblPasswordStartUp);
        lblUsernameStartUp = (TextView) findViewById(R.id.lblUsernameStartUp);
        txtPassword = (EditText) findViewById(R.id.txtPasswordStartUp);
        ImageButton btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        // Server setup only happens in SERVER_CLIENT mode. onStart calls setupServer again, and
        // its null check keeps a second server from being created.
        if (ApplicationHelper.getAppMode(this).equals(ApplicationMode.SERVER_CLIENT))
        {
            setupServer();
            ApplicationHelper.startMyWaiterCallServiceTask(this);
        }

        NotificationHelper.createNotificationChannel(this);

        // Needs the views found above. onResume calls it again right after, so a fresh start sends
        // the get-users request twice.
        setupInterface();
        ApplicationHelper.maintainlogs(this);

        Messages messages = preferenceHelper.getStoredMessages();

        // Defaults are added only when the stored list is empty, so a user who deletes every
        // message gets the five defaults back on the next start.
        if (messages.isEmpty()) {
            messages.add(getString(R.string.default_phrase_first));
            messages.add(getString(R.string.default_phrase_second));
            messages.add(getString(R.string.default_phrase_third));
            messages.add(getString(R.string.default_phrase_fourth));
            messages.add(getString(R.string.default_phrase_fifth));

            this.preferenceHelper.storeMessages(messages);
        }
        preferenceHelper.runStartupFix();

        // License expiry check
        SimpleDateFormat sdfrmt = new SimpleDateFormat("dd/MM/yyyy");
        try {
            Date startUpLicenseDate = sdfrmt.parse("31/12/2025");
            Date currentDate = new Date();
            if (currentDate.after(startUpLicenseDate)) {
                ApplicationHelper.showApplicationToast(this, getString(R.string.license_outdated), Toast.LENGTH_LONG);
                btnLogin.setEnabled(false);
                btnSettings.setEnabled(false);
            }
            else {
                btnLogin.setEnabled(true);
                btnSettings.setEnabled(true);
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void onLoginClick(View view)
    {
        // The button's label decides the action; setupInterface sets it to either set_server_ip or
        // login.
        if (btnLogin.getText().equals(getString(R.string.set_server_ip)))
        {
            String serverIp = ((TextView) findViewById(R.id.txtServerIp)).getText().toString();

            // An empty IP is rejected with a toast. Otherwise it is saved and the form is rebuilt,
            // which now shows the login fields and fetches users from that server.
            if (!serverIp.isEmpty()) {
                preferenceHelper.setServerIp(serverIp);
                setupInterface();
            }
            else {
                Toast.makeText(this, getString(R.string.error_startup_empty_server_ip), Toast.LENGTH_SHORT).show();
            }

        }
        else
        {
            // Only the hash of the typed password is sent to the server and stored locally.
            String hashedPassword = MD5.getHash(txtPassword.getText().toString());
            Object selectedElement = spnUsers.getSelectedItem();

            // With no selected user, for example when the spinner has no adapter after a failed
            // fetch, the click does nothing.
            if (selectedElement != null) {
                String username = ((UserData) spnUsers.getSelectedItem()).getUsername();

                if (!hashedPassword.isEmpty()) {
                    String address = ApplicationHelper.getClientCurrentAddress(this);
                    String serverAddress = ApplicationHelper.getServerAddress(this);
                    // Sends the username, password hash and this client's address to the server
                    // and waits for the reply on the calling thread.
                    String response = RequestHelper.sendSyncRequest(serverAddress, username, hashedPassword, address, this);

                    if (!NetUtils.isSuccessReponse(response)) {
                        Toast.makeText(this, R.string.error_login, Toast.LENGTH_SHORT).show();
                        new Exception(response).printStackTrace();
                    } else {
                        // A successful reply has the same shape as a get-users response. The full
                        // user list is cached, and the entry for the logged-in username supplies
                        // the address, send/receive mode, configuration flag and vibration to
                        // store.
                        JsonRPC2getUsersResponse usersResponse = StringsHelper.fromJson(response, JsonRPC2getUsersResponse.class);
                        Users clientUsers = usersResponse.getResponseResult();

                        if (clientUsers != null) {
                            preferenceHelper.storeUsers(clientUsers);
                            UserData client = clientUsers.get(username);
                            preferenceHelper.storeClientPassword(hashedPassword);
                            preferenceHelper.storeClientUsername(username);
                            preferenceHelper.storeClientAddress(client.getAddress());
                            preferenceHelper.storeClientSendAndReceiveMode(client.getSendReceiveMode());
                            preferenceHelper.storeClientEnableConfigurationData(client.getConfigurationEnabled());
                            preferenceHelper.storeVibration(client.getVibration());

                            Intent startMessageAct = new Intent(this, MainActivity.class);
                            startActivity(startMessageAct);
                        } else {
                            Toast.makeText(this, R.string.error_login, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_startup_empty_password), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void setupSettingButton() {
        ImageButton btnSettings = findViewById(R.id.btnSettings);
        Users destinations = ApplicationHelper.getDestinations(this);
        // The settings button is shown only while no destinations are stored (null or empty). Once
        // any exist, it is hidden.
        if (destinations == null || destinations.isEmpty())
        {
            btnSettings.setVisibility(View.VISIBLE);
        }
        else
        {
            btnSettings.setVisibility(View.GONE);
        }
    }

    private void setupInterface() {
        // The IP form is shown when the stored server IP is empty or equals the literal text
        // "pref_general_server_ip". Otherwise the login fields are shown.
        if (ApplicationHelper.getServerIp(this).isEmpty()||ApplicationHelper.getServerIp(this).equals("pref_general_server_ip"))

        {
            spnUsers.setVisibility(View.GONE);
            lblPasswordStartUp.setVisibility(View.GONE);
            lblUsernameStartUp.setVisibility(View.GONE);
            txtPassword.setVisibility(View.GONE);
            txtServerIp.setVisibility(View.VISIBLE);
            lblServerIp.setVisibility(View.VISIBLE);
            btnLogin.setText(R.string.set_server_ip);
        }
        else {
            txtServerIp.setVisibility(View.GONE);
            lblServerIp.setVisibility(View.GONE);
            spnUsers.setVisibility(View.VISIBLE);
            lblPasswordStartUp.setVisibility(View.VISIBLE);
            lblUsernameStartUp.setVisibility(View.VISIBLE);
            txtPassword.setVisibility(View.VISIBLE);
            btnLogin.setText(R.string.login);
            // The user list is fetched on every call to setupInterface, including each onResume,
            // and the call blocks until the server answers or fails.
            String syncResult = RequestHelper.sendGetUsersRequest(ApplicationHelper.getServerAddress(this),this);
            if (!NetUtils.isSuccessReponse(syncResult))
            {
                Toast.makeText(this, getString(R.string.error_server_not_reachable), Toast.LENGTH_SHORT).show();
                // On failure the cached user list is replaced with an empty one, and the spinner
                // keeps whatever adapter it had before.
                preferenceHelper.storeUsers(new Users());
            }
            else
            {
                JsonRPC2getUsersResponse jsonRpcResponse = StringsHelper.fromJson(syncResult, JsonRPC2getUsersResponse.class);
                Users clientUsers = jsonRpcResponse.getResponseResult();
                if (clientUsers != null)
                {
                    UsersAdapter customAdapter = new UsersAdapter(clientUsers, this);
                    spnUsers.setAdapter(customAdapter);
                }
            }
        }
        // Runs in both branches, so button visibility always follows the stored destinations.
        setupSettingButton();
    }

    private void setupServer()
    {
        // The server lives in the singleton, so only the first call creates and starts it. If
        // start throws IOException, the error is shown and the server object stays set, so later
        // calls skip it.
        if (AppSessionSingleton.getInstance().getMessageServer() == null)
        {
            AppSessionSingleton.getInstance().initMessageServer(ApplicationHelper.getServerPort(this), this);
            try {
                AppSessionSingleton.getInstance().getMessageServer().start();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void startSettings(View view)
    {
        // Click handler for the settings button.
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void onStart(){
        super.onStart();
        if (ApplicationHelper.getAppMode(this).equals(ApplicationMode.SERVER_CLIENT))
        {
            setupServer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!permissionsAsked) checkPermissions();
        setupInterface();
    }

    /**
     * Manual refresh of the user spinner. On failure it toasts the raw response text and, unlike
     * setupInterface, leaves the cached users as they are.
     */
    public void sendGetUsers (View view)
    {
        String syncResult = RequestHelper.sendGetUsersRequest(ApplicationHelper.getServerAddress(this),this);
        if (!NetUtils.isSuccessReponse(syncResult))
        {
            Toast.makeText(this, syncResult, Toast.LENGTH_SHORT).show();
        }
        else
        {
            JsonRPC2getUsersResponse jsonRpcResponse = StringsHelper.fromJson(syncResult, JsonRPC2getUsersResponse.class);
            Users clientUsers = jsonRpcResponse.getResponseResult();
            if (clientUsers == null)
            {
                Toast.makeText(this, R.string.error_sync, Toast.LENGTH_SHORT).show();
            }
            else
            {
                UsersAdapter customAdapter = new UsersAdapter(clientUsers, this);
                spnUsers.setAdapter(customAdapter);
                setupSettingButton();
            }
        }
    }

    private void checkPermissions() {
        permissionsAsked = true;
        List<String> permissionsNeeded = new ArrayList<>();
        // API 33 and later use the granular media read permissions; older versions use the
        // external storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionsNeeded.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissionsNeeded.add(Manifest.permission.READ_MEDIA_AUDIO);
        } else {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissionsNeeded) {
            // Only permissions not yet granted are requested, so nothing is shown when all are
            // held.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }
        if (!permissionsToRequest.isEmpty()) {
            // Request code 1000 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // An empty result array means the request was interrupted, and nothing is reported.
            // Otherwise each denied permission is listed on its own line, followed by a warning
            // that not every feature will be available.
            if (grantResults.length > 0) {
                StringBuilder deniedPermissions = new StringBuilder();

                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.append(permissions[i]).append("\r\n");
                    }
                }

                if (deniedPermissions.length() > 0) {
                    Toast.makeText(this, new StringBuilder("Permissions denied:\r\n").append(deniedPermissions).append("\r\nNon tutte le funzionalit\u00e0 dell'app saranno disponibili.").toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
