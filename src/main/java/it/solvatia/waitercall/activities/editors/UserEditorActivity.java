/*
 * Form for creating or editing one user, started by UsersManagerActivity with mode 22 (create) or
 * 21 (edit, with the user as JSON). Saving builds a UserData from the fields and returns it as
 * JSON with result 25 for a create. For an edit it returns result 26 together with the original
 * user, so the caller can find the entry by its old username; exit returns 24. Before accepting,
 * it checks the server user list: a new username must be unique, and either the configuration box
 * is checked or hasConfigPermissionWithoutUser holds. A password set through the dialog goes into
 * the password field as an MD5 hash.
 */
package it.solvatia.waitercall.activities.editors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.solvatia.sharedlibraries.adapters.SendReceiveModeAdapter;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.encryption.MD5;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.waitercall.R;
import it.solvatia.waitercall.activities.UsersManagerActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Random;

public class UserEditorActivity extends AppCompatActivity
{
    /**
     * Used only by generateUserPin.
     */
    private Random random = new SecureRandom();
    private int mode;
    /**
     * The original user in edit mode; stays null in create mode.
     */
    private UserData userData;
    private EditText txtPassword;
    private EditText txtUsername;
    private CheckBox chkEnableConfiguration;
    private CheckBox chkHiddenUser;
    private Spinner spnSendReceiveMode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_editor);

        chkEnableConfiguration = findViewById(R.id.chkConfigurationEnable);
        chkHiddenUser = findViewById(R.id.chkHiddenUser);
        txtUsername = findViewById(R.id.txtUsernameUserEditor);
        txtPassword = findViewById(R.id.txtPasswordStartUp);
        spnSendReceiveMode = findViewById(R.id.spnSendReceiveMode);

        // The spinner lists the SendReceiveMode constants in declaration order, so an enum ordinal
        // equals its spinner position, which the edit branch relies on.
        ArrayList<SendReceiveMode> sendReceiveModeList = new ArrayList<>(EnumSet.allOf(SendReceiveMode.class));
        spnSendReceiveMode.setAdapter(new SendReceiveModeAdapter(sendReceiveModeList, this));

        Intent intent = getIntent();
        mode = intent.getIntExtra(getString(R.string.user_editor_activitymode_key), 0);

        // Mode 21: edit an existing user
        if (mode == 21)
        {
            String userDataString = intent.getStringExtra(getString(R.string.user_editor_edituser_userdata));
            userData = StringsHelper.fromJson(userDataString, UserData.class);

            if (userData != null)
            {
                // Shows whatever value is stored for the password; save writes the field's content
                // back unchanged.
                txtPassword.setText(userData.getPassword());
                txtUsername.setText(userData.getUsername());
                spnSendReceiveMode.setSelection(userData.getSendReceiveMode().ordinal());

                chkEnableConfiguration.setChecked(userData.getConfigurationEnabled());
                chkHiddenUser.setChecked(userData.getHiddenUser());
            }
        }
        else
        {
            // Create mode starts on the first SendReceiveMode constant.
            spnSendReceiveMode.setSelection(0);
        }
    }

    public void onExitUserEditorClick(View view)
    {
        setResult(24);
        finish();
    }

    private void editPassword()
    {
        final EditText txtNewPassword;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(R.string.modify_password);

        txtNewPassword = new EditText(this);
        // Masks the typed characters.
        txtNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog.setView(txtNewPassword);

        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                setNewPassword(txtNewPassword.getText().toString());
            }
        });

        dialog.show();
    }

    private void setNewPassword(String password)
    {
        // Because the field holds the hash, onSaveUserClick saves the hash, not the typed text.
        String passwordMD5 = MD5.getHash(password);

        txtPassword.setText(passwordMD5);
    }

    public void onSaveUserClick(View view)
    {
        boolean result = false;
        String username = txtUsername.getText().toString();
        String password = txtPassword.getText().toString();
        // An empty password field is replaced by MD5.getHash("") before the empty-field check
        // below.
        if (password.isEmpty())
            password = MD5.getHash("");

        SendReceiveMode selectedSendReceiveMode = (SendReceiveMode)spnSendReceiveMode.getSelectedItem();

        if (!username.isEmpty() && !password.isEmpty())
        {
            Users users = ApplicationHelper.getServerUsers(this);
            Intent intent = new Intent(UserEditorActivity.this, UsersManagerActivity.class);

            switch (mode)
            {
                // Mode 22: create a new user, result 25
                case 22:
                {
                    if (!users.containsUsername(username))
                    {
                        // Passing an empty string means no existing user is excluded from the
                        // permission check.
                        if (chkEnableConfiguration.isChecked() || users.hasConfigPermissionWithoutUser(""))
                        {
                            intent.putExtra(getString(R.string.user_editor_edituser_newuserdata),
                                StringsHelper.toJson(new UserData(username, password, selectedSendReceiveMode, chkEnableConfiguration.isChecked(), chkHiddenUser.isChecked(), ApplicationHelper.getVibrationParameter(getBaseContext()))));
                            setResult(25,intent);

                            result = true;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.error_username_already_exists), Toast.LENGTH_SHORT).show();
                        // Returns without reaching the permission toast, so only the
                        // duplicate-username message is shown.
                        return;
                    }
                }
                    break;
                // Mode 21: edit an existing user, result 26
                case 21:
                {
                    // Here the typed username is the one left out of the permission check.
                    if (chkEnableConfiguration.isChecked() || users.hasConfigPermissionWithoutUser(username))
                    {
                        // Keeps the original user's address, which the create branch has no value
                        // for.
                        UserData newUserData = new UserData(
                            username,
                            password,
                            userData.getAddress(),
                            selectedSendReceiveMode,
                            chkEnableConfiguration.isChecked(),
                            chkHiddenUser.isChecked(),
                            ApplicationHelper.getVibrationParameter(getBaseContext()));

                        // The unmodified user goes back too, so the caller can look up the entry
                        // by its old username.
                        intent.putExtra(getString(R.string.user_editor_edituser_userdata), StringsHelper.toJson(userData));
                        intent.putExtra(getString(R.string.user_editor_edituser_newuserdata), StringsHelper.toJson(newUserData));
                        setResult(26, intent);

                        result = true;
                    }
                }
                    break;
                // A mode other than 21 or 22 finishes without setting a result.
                default:
                    result = true;
                    break;
            }

            if (result)
            {
                finish();
            }
            else
            {
                // Reached only when the configuration-permission check fails; the editor stays
                // open.
                ApplicationHelper.showApplicationToast(
                    UserEditorActivity.this,
                    UserEditorActivity.this.getBaseContext().getString(R.string.error_no_users_with_config_enabled),
                    Toast.LENGTH_SHORT);
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.error_fields_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * nextInt(8999) yields 0 to 8998, so the PIN runs from 1000 to 9998; for example, 0 gives 1000
     * and 8998 gives 9998. The server user list is reloaded on every try, and drawing repeats
     * until no user has that PIN as their password.
     */
    public String generateUserPin()
    {
        String pinString;

        do
        {
            int pin = random.nextInt(8999) + 1000;
            pinString = String.valueOf(pin);

        } while (ApplicationHelper.getServerUsers(this).containsPassword(pinString));

        return pinString;
    }

    public void onEditPasswordClick(View view)
    {
        editPassword();
    }
}
