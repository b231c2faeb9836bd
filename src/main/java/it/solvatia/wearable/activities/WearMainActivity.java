/*
 * Main watch screen. It shows the logged-in user and a list of message requests from the shared
 * MessageQueue. A right swipe marks a received message read, a long press on the user name offers
 * logout, and buttons open the messages and settings screens. onCreate starts the client server,
 * creates the queue, binds the list and starts the sync task, in that order. New messages arrive
 * through a MessageQueue callback, are moved onto the UI thread, raise a notification if received,
 * and go to the top of the list. onResume purges old requests and reloads the list, so changes
 * made on other screens show up here.
 */
package it.solvatia.wearable.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.R;
import it.solvatia.sharedlibraries.adapters.RecyclerViewMessageRequestsAdapter;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;
import it.solvatia.wearable.NotificationHelper;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

public class WearMainActivity extends WearableActivity {
    //components
    private RecyclerView rcvMessages;
    private RecyclerViewMessageRequestsAdapter rcvMessagesAdapter;
    /**
     * The adapter holds this same list, so it is only changed in place (insert, clear, addAll) and
     * never reassigned.
     */
    private List<MessageRequest> localMessageRequests;
    private ImageButton btnMainWearSettings;
    private TextView lblLoggedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_main);
        // Keeps this screen running in the watch's ambient mode instead of being left when the
        // watch dims.
        setAmbientEnabled();

        //components
        lblLoggedUser = findViewById(R.id.lblLoggedUser);
        rcvMessages = findViewById(R.id.rcvMessages);
        btnMainWearSettings = findViewById(R.id.btnMainWearSettings);

        lblLoggedUser.setText(ApplicationHelper.getClientUsername(this));

        //set layout
        rcvMessages.setLayoutManager(new LinearLayoutManager(this));

        //set up the logout function
        lblLoggedUser.setLongClickable(true);
        lblLoggedUser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                askLogOut();
                // Returns false, so the long click is reported as not consumed after the dialog is
                // shown.
                return false;
            }
        });

        //create server client instance
        setupClientServer();

        //create the queue
        MessageQueue.createQueue();

        //setup message view
        setupMessageView();

        //start sync
        ApplicationHelper.startClientSyncTask(this);

        //setup the button setting
        setupSettingButton();
    }

    /**
     * Must run after MessageQueue.createQueue, as in onCreate, because it reads the queue's
     * requests and registers this activity as the queue's listener.
     */
    private void setupMessageView() {
        //get message requests
        localMessageRequests = MessageQueue.getRequests();
        rcvMessagesAdapter = new RecyclerViewMessageRequestsAdapter(localMessageRequests);
        //set the adapter
        rcvMessages.setAdapter(rcvMessagesAdapter);
        //set the slide to mark as read
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            // The swiped position indexes both localMessageRequests and the queue, so the two must
            // stay in the same order. Sent messages are not marked, but the list is redrawn in
            // every case so the swiped row is shown again.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //get the message when it's swiped right, check if is a received message
                if(localMessageRequests.get(viewHolder.getAdapterPosition()).getMessageState().equals(MessageSentReceived.RECEIVED)) {
                    MessageQueue.setRead(viewHolder.getAdapterPosition());
                    localMessageRequests.get(viewHolder.getAdapterPosition()).setRead(true);
                }
                //notify
                rcvMessagesAdapter.notifyDataSetChanged();
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(rcvMessages);
        //show the settings - if enabled
        btnMainWearSettings.setVisibility(View.VISIBLE);

        // The settings button stays visible only while the stored client configuration flag is
        // true.
        if(!ApplicationHelper.getClientEnableConfigurationData(this)) {
            btnMainWearSettings.setVisibility(View.GONE);
        }


        // Each incoming message calls back here; the list and views are changed only inside
        // runOnUiThread.
        MessageQueue.setOnMessageEvent(new MessageQueue.OnMessageEvent() {

            @Override
            public void OnMessageReceived(final MessageRequest messageRequest) {

                //set on UI Thread
                WearMainActivity.this.runOnUiThread(new Runnable() {
                    // Inserting at index 0 keeps the newest message first. Only RECEIVED messages
                    // raise a notification.
                    @Override
                    public void run() {
                        //check if is a received message
                        if (messageRequest.getMessageState().equals(MessageSentReceived.RECEIVED)) {
                            //send notification
                            NotificationHelper.generateMessageNotification(getBaseContext(), messageRequest);
                        }
                        //add to local requests
                        localMessageRequests.add(0, messageRequest);
                        //update
                        rcvMessagesAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Draws the list as first loaded from the queue.
        rcvMessagesAdapter.notifyDataSetChanged();
    }


    /**
     * Asks before logging out; only the yes button acts, and no just closes the dialog.
     */
    private void askLogOut()
    {
        //create new alertdialog
        new AlertDialog.Builder(this)
                .setTitle(R.string.asklogout_title)
                .setMessage(R.string.asklogout_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Logs out and stops the client server, then WearStartUpActivity takes this
                    // screen's place.
                    public void onClick(DialogInterface dialog, int which) {
                        //log out
                        ApplicationHelper.logOut(WearMainActivity.this.getBaseContext());
                        //stop client server
                        AppSessionSingleton.getInstance().stopClientServer();
                        //go back to the startup activity
                        Intent intent = new Intent(WearMainActivity.this.getBaseContext(),WearStartUpActivity.class);
                        // WearStartUpActivity is started before this one finishes, so it takes
                        // this screen's place.
                        WearMainActivity.this.startActivity(intent);
                        WearMainActivity.this.finish();
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }})
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
    }

    //on loading function
    private void setupClientServer() {

        try {
            // On IOException the error is printed and shown as a short toast, and onCreate goes on
            // setting up the queue and list anyway.
            AppSessionSingleton.getInstance().initClientServer(this);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this.getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //on button click
    public void startMessages(View v)
    {
        // Called from the layout; opens the full message list screen on top of this one.
        Intent intent = new Intent(this,WearMessageActivity.class);
        this.startActivity(intent);
    }

    public void startSettings(View v)
    {
        Intent intent = new Intent(this,WearSettingActivity.class);
        this.startActivity(intent);
    }

    /**
     * Applies the same configuration-flag rule as setupMessageView to the settings button, looked
     * up again by id.
     */
    private void setupSettingButton()
    {
        ImageButton btn = findViewById(R.id.btnMainWearSettings);
        btn.setVisibility(View.VISIBLE);
        if(!ApplicationHelper.getClientEnableConfigurationData(getBaseContext()))
        {
            btn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //delete old requests
        try {
            // A ParseException only shows a toast; the list is still reloaded below.
            MessageQueue.deleteOldRequests();
        } catch (ParseException e) {
            ApplicationHelper.showApplicationToast(this,getString(R.string.error_deleting_old_messagerequests),Toast.LENGTH_SHORT);
        }
        //show what the queue holds now, also after another screen changed it
        localMessageRequests.clear();
        // Refilled from the queue rather than replaced, so the adapter keeps seeing the same list.
        localMessageRequests.addAll(MessageQueue.getRequests());
        rcvMessagesAdapter.notifyDataSetChanged();
    }

}
