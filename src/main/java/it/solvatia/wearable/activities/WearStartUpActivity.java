/*
 * Runs a three-step login screen on a Wear device: the user enters a server address, picks a user
 * from a spinner filled from the server, then types a password. The viewState field holds the
 * current step. onClickLogin checks the input for that step, moves forward with ViewState.next,
 * and calls updateDisplay to show only the widgets for the new step. The final step sends the MD5
 * hash of the password to the server, saves the returned user's settings through PreferenceHelper
 * and opens WearMainActivity. Text is typed in KeyboardActivity and comes back through
 * onActivityResult.
 */
package it.solvatia.wearable.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.solvatia.R;
import it.solvatia.sharedlibraries.adapters.UsersAdapter;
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

import java.io.IOException;

public class WearStartUpActivity extends WearableActivity {

    /**
     * The widget fields below are bound once in onCreate, and updateDisplay only switches their
     * visibility.
     */
    private EditText txtServerIp;
    private TextView lblServerIp;
    private Spinner spnUser;
    private TextView lblUsername;
    private TextView lblPassword;
    private EditText txtUserPassword;
    private Button btnStartUp;
    private ImageButton btnBack;

    private PreferenceHelper preferenceHelper;

    /**
     * Read from ApplicationHelper in onCreate to choose the first step; afterwards the server
     * address comes from ApplicationHelper.getServerAddress.
     */
    private String storedServerIp;
    /**
     * Set only when a spinner item is confirmed in the USERNAME step, and used as both the login
     * name and the lookup key in the returned Users.
     */
    private String username;

    /**
     * The login steps in their order; updateDisplay and onClickLogin branch on them.
     */
    private enum ViewState {
        SERVER_IP(0),
        USERNAME(1),
        PASSWORD(2);

        private int value;

        private ViewState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * SERVER_IP moves to USERNAME; USERNAME and PASSWORD (and the default) both move to
         * PASSWORD, so PASSWORD is the last step.
         */
        public static ViewState next(ViewState viewState) {
            switch (viewState) {
                case SERVER_IP:
                    return USERNAME;
                case USERNAME:
                case PASSWORD:
                default:
                    return PASSWORD;
            }
        }

        /**
         * Every state goes back to USERNAME, so the server address step can't be reached again by
         * going back. Going back from USERNAME just redraws that step, which fetches the user list
         * again.
         */
        public static ViewState backState(ViewState viewState) {
            switch (viewState) {
                case SERVER_IP:
                case USERNAME:
                case PASSWORD:
                default:
                    return USERNAME;
            }
        }
    }

    /**
     * The current step. onCreate sets it before the first updateDisplay, and only onClickLogin and
     * back change it.
     */
    private ViewState viewState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wear_startup_activity);

        preferenceHelper = new PreferenceHelper(this);

        txtServerIp = findViewById(R.id.txtServerIp);
        lblServerIp = findViewById(R.id.lblServerIp);
        spnUser = findViewById(R.id.spnUser);
        lblUsername = findViewById(R.id.lblUsername);
        lblPassword = findViewById(R.id.lblPassword);
        txtUserPassword = findViewById(R.id.txtUserPassword);
        btnStartUp = findViewById(R.id.btnStartUp);
        btnBack = findViewById(R.id.btnWearBackStartUp);

        // The keyboard is hidden at start because text is typed in KeyboardActivity, not directly
        // in the fields.
        ApplicationHelper.hideKeyboard(WearStartUpActivity.this);

        // Enables Always-on
        setAmbientEnabled();

        // In SERVER_CLIENT mode this device also hosts the message server, so the server is
        // started before any login step.
        if (ApplicationHelper.getAppMode(this).equals(ApplicationMode.SERVER_CLIENT)) {
            setupServer();
        }

        storedServerIp = ApplicationHelper.getServerIp(this);
        // A stored value equal to the literal "pref_general_server_ip" counts as no address, the
        // same as an empty string. Either case starts at SERVER_IP.
        if (!storedServerIp.isEmpty() && !storedServerIp.equals("pref_general_server_ip")) {
            // username is an instance field, so on a new activity this test reads its initial
            // value.
            if (username == null || username.isEmpty()) {
                viewState = ViewState.USERNAME;
            }else{
                viewState = ViewState.PASSWORD;
            }
        }else{
            viewState = ViewState.SERVER_IP;
        }

        updateDisplay();
    }

    /**
     * The three ambient callbacks only call the superclass; setAmbientEnabled in onCreate is what
     * turns always-on mode on.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
    }

    /**
     * Sets every widget's visibility for each step so the step before leaves nothing showing. Back
     * is hidden only on the first step.
     */
    private void updateDisplay() {
        switch (viewState) {
            case SERVER_IP:
                txtServerIp.setVisibility(View.VISIBLE);
                lblServerIp.setVisibility(View.VISIBLE);
                spnUser.setVisibility(View.GONE);
                lblUsername.setVisibility(View.GONE);
                lblPassword.setVisibility(View.GONE);
                txtUserPassword.setVisibility(View.GONE);
                btnBack.setVisibility(View.GONE);

                btnStartUp.setText(R.string.set_server_ip);

                break;
            case USERNAME:
                txtServerIp.setVisibility(View.GONE);
                lblServerIp.setVisibility(View.GONE);
                spnUser.setVisibility(View.VISIBLE);
                lblUsername.setVisibility(View.VISIBLE);
                lblPassword.setVisibility(View.GONE);
                txtUserPassword.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);

                // Entering the USERNAME step reloads the spinner from the server and checks
                // whether to show the settings button. This happens on every entry, including from
                // back.
                getUsersMethod();
                setupSettingButton();

                btnStartUp.setText(R.string.choose_username);

                break;
            case PASSWORD:
                txtServerIp.setVisibility(View.GONE);
                lblServerIp.setVisibility(View.GONE);
                spnUser.setVisibility(View.GONE);
                lblUsername.setVisibility(View.GONE);
                lblPassword.setVisibility(View.VISIBLE);
                txtUserPassword.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.VISIBLE);

                btnStartUp.setText(R.string.login);
                break;
        }
    }

    /**
     * Bound to the main button. Its meaning depends on viewState, and the button's label is set to
     * match in updateDisplay.
     */
    public void onClickLogin(View view) {
        switch (viewState) {
            case SERVER_IP:
                String serverIp = txtServerIp.getText().toString();
                // An empty address shows a toast and keeps the step. Nothing is saved.
                if(serverIp.isEmpty()){
                    Toast.makeText(this, getString(R.string.error_startup_empty_server_ip),Toast.LENGTH_SHORT).show();
                }else {
                    preferenceHelper.setServerIp(serverIp);
                    viewState = ViewState.next(viewState);
                    updateDisplay();
                }
                break;
            case USERNAME:
                // With no selection (for example, the user list failed to load) the click does
                // nothing.
                if(spnUser.getSelectedItem()!=null) {
                    username = ((UserData) spnUser.getSelectedItem()).getUsername();
                    viewState = ViewState.next(viewState);
                    updateDisplay();
                }
                break;
            case PASSWORD:
                String password = txtUserPassword.getText().toString();
                // Only the hash is sent and stored; the plain password text stays in the field.
                password = MD5.getHash(password);
                if(!password.isEmpty()) {
                    String clientAddress = ApplicationHelper.getClientCurrentAddress(this.getBaseContext());
                    // Sends the username, the password hash and this device's address to the
                    // server, and waits for the JSON reply on the calling thread.
                    String jsonResponse = RequestHelper.sendSyncRequest(ApplicationHelper.getServerAddress(this.getBaseContext()), username, password, clientAddress, this.getBaseContext());
                    if (NetUtils.isSuccessReponse(jsonResponse)) {
                        JsonRPC2getUsersResponse getUserResponse = StringsHelper.fromJson(jsonResponse, JsonRPC2getUsersResponse.class);
                        Users users = getUserResponse.getResponseResult();
                        // The login response carries the full user list. It is cached, then this
                        // user's entry supplies the client settings saved below.
                        if (users != null) {
                            preferenceHelper.storeUsers(users);
                            UserData userData = users.get(username);
                            preferenceHelper.storeClientPassword(password);
                            preferenceHelper.storeClientUsername(username);
                            preferenceHelper.storeClientAddress(userData.getAddress());
                            preferenceHelper.storeClientSendAndReceiveMode(userData.getSendReceiveMode());
                            preferenceHelper.storeClientEnableConfigurationData(userData.getConfigurationEnabled());
                            preferenceHelper.storeVibration(userData.getVibration());

                            // The login activity is not finished here, so it stays on the back
                            // stack below WearMainActivity.
                            startActivity(new Intent(WearStartUpActivity.this, WearMainActivity.class));
                        } else {
                            Toast.makeText(getBaseContext(), R.string.error_login, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), R.string.error_login, Toast.LENGTH_SHORT).show();
                        // The raw response text is logged as an exception message to help with
                        // debugging. The user only sees the generic login error.
                        new Exception(jsonResponse).printStackTrace();
                    }

                }else{
                    Toast.makeText(this, getString(R.string.error_startup_empty_password),Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Opens KeyboardActivity for one of the two text fields. The extra is 33 when the server IP
     * field is tapped and 34 for any other view.
     */
    public void startKeyboard(View view) {
        Intent intent = new Intent(this, KeyboardActivity.class);

        if (view.equals(findViewById(R.id.txtServerIp))) {
            intent.putExtra(getString(R.string.keyboard_string_request), 33);
        } else {
            intent.putExtra(getString(R.string.keyboard_string_request), 34);
        }

        startActivityForResult(intent, 32);
    }

    public void startSettings(View view) {
        startActivity(new Intent(WearStartUpActivity.this, WearSettingActivity.class));
    }

    /**
     * Bound to the back button, which is hidden on the first step.
     */
    public void back(View view){
        viewState = ViewState.backState(viewState);
        updateDisplay();
    }

    /**
     * Lets a button reload the user list without changing step.
     */
    public void sendGetUsers(View view){
        getUsersMethod();
    }

    //region Private Methods
    private void getUsersMethod(){
        // On success with a non-null user list the spinner gets a new adapter. If the list is
        // null, the old adapter stays.
        String jsonResponse = RequestHelper.sendGetUsersRequest(ApplicationHelper.getServerAddress(this), this.getBaseContext());
        if(NetUtils.isSuccessReponse(jsonResponse)) {
            JsonRPC2getUsersResponse getUserResponse = StringsHelper.fromJson(jsonResponse, JsonRPC2getUsersResponse.class);
            Users users = getUserResponse.getResponseResult();
            if (users != null) {
                UsersAdapter adapter = new UsersAdapter(users, this.getBaseContext());
                spnUser.setAdapter(adapter);
            }
        }else{
            Toast.makeText(this.getBaseContext(), this.getBaseContext().getString(R.string.error_server_not_reachable), Toast.LENGTH_SHORT).show();
            // When the server can't be reached, an empty Users is stored in preferences in place
            // of the cached list.
            preferenceHelper.storeUsers(new Users());
        }
    }

    private void setupServer() {
        // Guarded by the singleton so recreating the activity does not create a second message
        // server.
        if (AppSessionSingleton.getInstance().getMessageServer() == null) {
            AppSessionSingleton.getInstance().initMessageServer(ApplicationHelper.getServerPort(this.getBaseContext()), this.getBaseContext());
            try {
                AppSessionSingleton.getInstance().getMessageServer().start();
            } catch (IOException e) {
                e.printStackTrace();

                // A failed start is only reported with a toast; the login flow goes on.
                Toast.makeText(this.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setupSettingButton(){
        ImageButton btnWearSettings = findViewById(R.id.btnWearSettings);
        // The settings button shows only when no destinations are set (null or empty), so the user
        // can configure them before logging in.
        Users destinations = ApplicationHelper.getDestinations(this);
        if(destinations == null || destinations.isEmpty()){
            btnWearSettings.setVisibility(View.VISIBLE);
        }else{
            btnWearSettings.setVisibility(View.GONE);
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String requestData;

        // Branches on resultCode, not requestCode. A result of 33 fills the server IP field and 34
        // fills the password field. Any other result, such as a cancel, changes nothing.
        switch (resultCode) {
            case 33:
                requestData = data.getStringExtra(getString(R.string.keyboard_string_edit));
                txtServerIp.setText(requestData);
                break;
            case 34:
                requestData = data.getStringExtra(getString(R.string.keyboard_string_edit));
                txtUserPassword.setText(requestData);
                break;
        }
    }
}
