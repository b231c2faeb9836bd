/*
 * Lists the server-stored users and lets the operator select one by tapping it, edit one by
 * long-pressing it, create a new one, or delete the selected one after a confirmation dialog. The
 * list is loaded once into users in onCreate. Each delete, and each result returned by
 * UserEditorActivity, writes users back through storeServerUsers and rebuilds the ListView
 * adapter. The editor is started with mode 21 (edit) or 22 (create), always with request code 23.
 * onActivityResult tells the outcomes apart by result code: 25 for a created user, 26 for an
 * edited one.
 */
package it.solvatia.waitercall.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.solvatia.sharedlibraries.adapters.UsersAdapter;
import it.solvatia.sharedlibraries.data.UserData;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.PreferenceHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.waitercall.R;
import it.solvatia.waitercall.activities.editors.UserEditorActivity;

public class UsersManagerActivity extends AppCompatActivity
{
    /**
     * In-memory user list that feeds the adapter and is what every storeServerUsers call writes,
     * so changes must go through it.
     */
    private Users users;
    /**
     * Set only by a tap and null until the first one; delete works on this user.
     */
    private UserData selectedUser;
    private ListView lstDestinations;
    private PreferenceHelper preferenceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_destination_manager);

        preferenceHelper = new PreferenceHelper(this);
        users = preferenceHelper.getServerStoredUsers();

        lstDestinations = findViewById(R.id.lstDestinationEditor);
        refreshAdapter();
        lstDestinations.setSelector(R.color.selected_yellow);
        lstDestinations.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A tap only records the selection; it neither opens nor changes anything.
                selectedUser = (UserData) parent.getItemAtPosition(position);
            }
        });
        lstDestinations.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes users by list position, which relies on UsersAdapter showing users in
                // the same order as users stores them.
                UserData user = users.get(position);

                if (user != null) {
                    // Mode 21: edit an existing user; request code 23
                    Intent intent = new Intent(UsersManagerActivity.this, UserEditorActivity.class);
                    intent.putExtra(getString(R.string.user_editor_activitymode_key), 21);
                    intent.putExtra(UsersManagerActivity.this.getString(R.string.user_editor_edituser_userdata), StringsHelper.toJson(user));
                    startActivityForResult(intent, 23);
                }

                return false;
            }
        });
    }

    public void onCreateClick(View view)
    {
        // Mode 22: create a new user; request code 23
        Intent intent = new Intent(UsersManagerActivity.this, UserEditorActivity.class);
        intent.putExtra(getString(R.string.user_editor_activitymode_key), 22);
        startActivityForResult(intent, 23);
    }

    public void onDeleteClick(View view)
    {
        // Delete is offered only when a user has been tapped and a user with that username is
        // still in users.
        if (selectedUser != null && users.get(selectedUser.getUsername()) != null)
        {
            askDelete();
        }
    }

    public void askDelete()
    {
        new AlertDialog.Builder(this)
            .setTitle(R.string.users_manager_askdelete_title)
            .setMessage(R.string.users_manager_askdelete_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Users serverUsers = ApplicationHelper.getServerUsers(UsersManagerActivity.this);
                    // The check runs on a fresh list from ApplicationHelper.getServerUsers, not on
                    // the local users copy. When it fails, nothing is removed and an error toast
                    // is shown instead.
                    if (serverUsers.hasConfigPermissionWithoutUser(selectedUser.getUsername()))
                    {
                        users.remove(selectedUser);
                        // Persist before refreshing so the stored list and the shown list agree.
                        preferenceHelper.storeServerUsers(users);
                        refreshAdapter();
                    }
                    else
                    {
                        ApplicationHelper.showApplicationToast(
                            UsersManagerActivity.this,
                            UsersManagerActivity.this.getString(R.string.error_no_users_with_config_enabled),
                            Toast.LENGTH_SHORT);
                    }
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            })
            .setIconAttribute(android.R.attr.alertDialogIcon)
            .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       // Dispatches on resultCode, not requestCode, since every editor launch uses request code
       // 23.
       switch (resultCode)
       {
           // 25: a new user was saved
           case 25:
           {
               UserData userData = StringsHelper.fromJson(data.getStringExtra(getString(R.string.user_editor_edituser_newuserdata)), UserData.class);

               users.put(userData);
           }
           break;
           // 26: an existing user was edited
           case 26:
           {
                String modifiedUserJson = data.getStringExtra(getString(R.string.user_editor_edituser_newuserdata));
                String oldUserJson = data.getStringExtra(getString(R.string.user_editor_edituser_userdata));

                UserData oldUserData = StringsHelper.fromJson(oldUserJson, UserData.class);
                UserData modUserData = StringsHelper.fromJson(modifiedUserJson, UserData.class);

                if (oldUserData != null)
                {
                    // The entry is looked up by the old username because the editor may have
                    // changed the username in modUserData.
                    users.edit(oldUserData.getUsername(), modUserData);
                }
            }
           default:
           break;
       }

       // Runs for every result, including an editor exit (24), so storage is rewritten even when
       // nothing changed.
       preferenceHelper.storeServerUsers(users);
       refreshAdapter();
    }

    private void refreshAdapter()
    {
        // A fresh adapter is built on each refresh instead of notifying the old one.
        lstDestinations.setAdapter(new UsersAdapter(users, this));
    }
}
