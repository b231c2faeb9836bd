/*
 * Runs the main screen after login: it shows the logged-in user, the stored preset messages, a
 * grid of destination buttons and the message queue, and it sends a typed message to a chosen
 * destination. init wires the views, starts the client server, creates MessageQueue and calls
 * setupInterface, which is called again from onStart, onResume and after a users refresh. Each
 * call rebuilds the queue adapter, the swipe helper and the MessageQueue listener, and it lays out
 * the screen for the stored send/receive mode. A button tap goes to btnSendMessage, which looks up
 * the destination's address in users and sends the message. If the address is empty or the send
 * fails, getUsersMethod reloads the user list from the server and rebuilds the interface.
 */
package it.solvatia.waitercall.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.sharedlibraries.adapters.MessagesAdapter;
import it.solvatia.sharedlibraries.adapters.RecyclerViewMessageRequestsAdapter;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.data.Messages;
import it.solvatia.sharedlibraries.data.MyWaiterCallDestinations;
import it.solvatia.sharedlibraries.data.SendReceiveMode;
import it.solvatia.sharedlibraries.data.Users;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.helpers.IOHelper;
import it.solvatia.sharedlibraries.helpers.NetUtils;
import it.solvatia.sharedlibraries.helpers.PreferenceHelper;
import it.solvatia.sharedlibraries.helpers.RequestHelper;
import it.solvatia.sharedlibraries.helpers.StringsHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.sharedlibraries.server.RPCcomunications.JsonRPC2getUsersResponse;
import it.solvatia.sharedlibraries.singleton.AppSessionSingleton;
import it.solvatia.waitercall.NotificationHelper;
import it.solvatia.waitercall.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    //region vars
    private ListView lstMessages;
    /**
     * Preset message texts read from PreferenceHelper; fetchMessageData replaces this list and its
     * adapter on every call.
     */
    private Messages messages;
    private MessagesAdapter messagesAdapter;
    /**
     * Destination users read from preferences, loaded only by fetchDestinationsData, which runs
     * only in SEND_RECEIVE mode; both the button grid and btnSendMessage read it.
     */
    private Users users;
    private EditText txtMessage;
    private PreferenceHelper preferenceHelper;
    private RecyclerView lstMainActivityMessageQueue;
    private RecyclerViewMessageRequestsAdapter rcvMessagesAdapter;
    /**
     * Button grid rebuilt by every setupButtonsGridLayout call; each of its buttons sends to the
     * user named by its text.
     */
    private ViewGrid buttonGrid;
    private LinearLayout buttonsLayout;
    /**
     * The list returned by MessageQueue.getRequests; the queue adapter displays it, the swipe
     * callback reads it by position and the message listener inserts new requests at its head.
     */
    private List<MessageRequest> localMessageRequests;
    /**
     * Its guidePercent is 0.75f in SEND_RECEIVE mode and 0f otherwise.
     */
    private Guideline messagesGuideline;
    private TextView lblLoggedUser;
    private ImageButton btnRefresh;
    private ImageButton btnMainSettings;
    /**
     * Kept so that a rerun of setupInterface can detach the old helper before it attaches a new
     * one, which prevents two swipe handlers on the same list.
     */
    private ItemTouchHelper itemTouchHelper;


    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init(){

        txtMessage = findViewById(R.id.txtMessage);
        preferenceHelper = new PreferenceHelper(this);
        lstMainActivityMessageQueue = findViewById(R.id.lstMainActivityMessageQueue);
        lblLoggedUser = findViewById(R.id.txtLoggedUser);
        // The label shows the client username, and a long press on it offers logout.
        lblLoggedUser.setText(ApplicationHelper.getClientUsername(this));
        buttonsLayout = findViewById(R.id.buttnosGridContainerLayout);
        messagesGuideline = findViewById(R.id.messagesGuideline);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnMainSettings = findViewById(R.id.btnMainSettings);

        lstMainActivityMessageQueue.setLayoutManager(new LinearLayoutManager(this));

        lblLoggedUser.setLongClickable(true);
        lblLoggedUser.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                askLogOut();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Order matters here: setupMessageListView assigns lstMessages, and setupInterface then
        // sets its visibility, so setupInterface must run after it.
        setupClientServer();
        setupMessageListView();

        //crea la coda
        MessageQueue.createQueue();
        // The queue must exist before setupInterface reads its request list and registers the
        // message listener.
        setupInterface();
        ApplicationHelper.startClientSyncTask(this);
    }

    /**
     * Back press and a long press on the username label both lead here. Only the positive button
     * logs out, stops the client server and opens StartUpActivity in place of this screen.
     * Cancelling leaves everything as it was.
     */
    private void askLogOut() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.asklogout_title)
                .setMessage(R.string.asklogout_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationHelper.logOut(MainActivity.this);
                        AppSessionSingleton.getInstance().stopClientServer();
                        Intent startUpActivityIntent = new Intent(MainActivity.this, StartUpActivity.class);
                        startActivity(startUpActivityIntent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
    }

    /**
     * Refreshes the queue list only while that list is not GONE; otherwise the adapter is not
     * notified.
     */
    private void updateMessageQueue(){
        if (this.lstMainActivityMessageQueue.getVisibility() != View.GONE)
            rcvMessagesAdapter.notifyDataSetChanged();
    }

    private void setupInterface(){

        // The guideline's layout params are changed in place further down: 0.75f places it at 75%
        // of the parent and 0f at its start edge.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) messagesGuideline.getLayoutParams();

        //recupera la lista(referneza) di messaggi in coda
        localMessageRequests = MessageQueue.getRequests();
        //crea un nuovo adapter alla lista locale(referenza)
        //notare che la lista locale è collegata per reference cosi ad ogni aggiornamento della lista locale corrisponde un aggiornamento in MessageQueue
        rcvMessagesAdapter = new RecyclerViewMessageRequestsAdapter(localMessageRequests);
        // The adapter wraps the same list object that is held in localMessageRequests, so changes
        // made through either name show up in the adapter.
        lstMainActivityMessageQueue.setAdapter(this.rcvMessagesAdapter);

        //crea e registra il listener swipe
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false rejects every move, so the list order never changes.
                return false;
            }

            //quando lo swipe avviene setta "letto" il messaggio da parte dell'utente
            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
                //setta la notifica alla lista in memoria(adapter aggiornato)
                if (localMessageRequests.get(vh.getAdapterPosition()).getMessageState().equals(MessageSentReceived.RECEIVED)){
                    //setta come "letto" la entry
                    MessageQueue.setRead(vh.getAdapterPosition());
                    //setta il boolean nella entry
                    localMessageRequests.get(vh.getAdapterPosition()).setRead(true);
                }
                //notifica l'adapter ed esegue il refresh data dalla coda
                updateMessageQueue();
            }
        };

        //aggiunge il listener, al posto di quello della chiamata precedente
        if (itemTouchHelper != null)
            itemTouchHelper.attachToRecyclerView(null);
        itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(lstMainActivityMessageQueue);

        // The stored mode is compared with SEND_RECEIVE's value. Only this mode shows the presets,
        // the button grid, the text field and the refresh button, and only this mode loads users.
        if (ApplicationHelper.getSendReceiveMode(this).equals(SendReceiveMode.SEND_RECEIVE.getValue())){
            layoutParams.guidePercent = 0.75f;
            lstMainActivityMessageQueue.setVisibility(View.VISIBLE);
            lstMessages.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);
            txtMessage.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.VISIBLE);

            //nasconde la tastiera se premuto fuori dall'editText
            txtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // The keyboard is hidden as soon as the text field loses focus.
                    if (!txtMessage.hasFocus()){
                        ApplicationHelper.hideKeyboardFrom(MainActivity.this, view);
                    }
                }
            });

            // Users must be loaded before setupButtonsGridLayout runs, because displayDestinations
            // passes them to the grid.
            fetchDestinationsData();

            setupButtonsGridLayout();

        } else {
            // In every other mode only the queue list stays on screen, and users are not loaded.
            layoutParams.guidePercent = 0f;

            lstMessages.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
            txtMessage.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.GONE);
        }

        // The button is reset to VISIBLE first, so a rerun shows it again once the configuration
        // flag is enabled after it had been hidden.
        btnMainSettings.setVisibility(View.VISIBLE);
        if (!ApplicationHelper.getClientEnableConfigurationData(this))
            btnMainSettings.setVisibility(View.GONE);

        //crea e setta il listener per ogni evento messaggio in arrivo
        MessageQueue.setOnMessageEvent(new MessageQueue.OnMessageEvent() {
            @Override
            public void OnMessageReceived(final MessageRequest messageRequest) {
                //thread di emissione delle notifiche
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only RECEIVED requests raise a system notification; other states are
                        // only listed.
                        if (messageRequest.getMessageState().equals(MessageSentReceived.RECEIVED)) {
                            NotificationHelper.generateMessageNotification(MainActivity.this, messageRequest);
                        }
                        // Inserting at index 0 keeps the newest request at the top of the queue
                        // list.
                        localMessageRequests.add(0, messageRequest);
                        updateMessageQueue();
                    }
                });

                //log dei messaggi
                try {
                    // Each request is appended as JSON to MessageLog.txt in the log folder. A
                    // failure there only prints a stack trace and shows a toast, and the request
                    // still stays in the list.
                    File log = new File(ApplicationHelper.getLogFolder(MainActivity.this, true), "MessageLog.txt");
                    IOHelper.appendStringToFile(StringsHelper.toJson(messageRequest), log);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ApplicationHelper.showApplicationToast(MainActivity.this, ex.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        });
        // Refreshes the list at the end so that it reflects the list just bound to the new
        // adapter.
        updateMessageQueue();
    }

    //region list view messaggi
    private void setupMessageListView() {

        lstMessages = findViewById(R.id.lstMessages);
        lstMessages.setClickable(true);
        // The yellow selector marks the tapped preset.
        lstMessages.setSelector(R.color.selected_yellow);

        lstMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                view.setSelected(true);
                // Tapping a preset replaces the text field's content with that preset and places
                // the cursor at its end, ready for more typing.
                txtMessage.setText((String) adapterView.getItemAtPosition(i));
                txtMessage.setSelection(txtMessage.getText().length());
            }
        });

        // Loads presets and binds the adapter; onStart and onResume repeat this so edits made in
        // MessageManagerActivity appear here.
        fetchMessageData();
    }

    /**
     * Asks for confirmation, then marks the queue entry at position as read and refreshes the
     * list.
     */
    private void askSetReadRequest(final int position){

        new AlertDialog.Builder(this)
                .setTitle(R.string.message_request_askread_title)
                .setMessage(R.string.message_request_askread_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        MessageQueue.setRead(position);
                        updateMessageQueue();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon).show();
    }


    //endregion

    //region btnGrid
    private void setupButtonsGridLayout() {

        // Removes the previous grid first, so repeated setupInterface calls replace the grid
        // instead of stacking new grids.
        buttonsLayout.removeAllViews();
        //setta il layout di visualizzazione
        LinearLayout.LayoutParams gridLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        //imposta le risorse della tableLayout passando il context della MainActivity
        buttonGrid = new ViewGrid(this, preferenceHelper.getButtonGridRowSize(),
                preferenceHelper.getButtonGridColumnSize(), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSendMessage(view);
            }
        });
        buttonGrid.setLayoutParams(gridLayoutParams);

        buttonsLayout.addView(buttonGrid);


        displayDestinations();
    }

    private void displayDestinations(){
        // With no users the grid keeps whatever buttons it was built with. Any exception from
        // updateButtons is shown as a toast and is not rethrown.
        if (!users.isEmpty()){
            try {
                buttonGrid.updateButtons(users, MainActivity.this);

            } catch (Exception e) {
                Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    //endregion

    //region lifecycle mthods
    @Override
    public void onStart() {
        super.onStart();
        // Reloads presets and rebuilds the interface each time the screen becomes visible again.
        fetchMessageData();
        //post di tutta la lista
        messagesAdapter.notifyDataSetChanged();

        setupInterface();
        updateMessageQueue();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onStart, so on each return the presets are reloaded and the interface is
        // rebuilt a second time, this time after old queue entries have been purged.
        fetchMessageData();

        try {
            // If purging fails with a ParseException, a toast is shown and the refresh still goes
            // ahead.
            MessageQueue.deleteOldRequests();
        } catch (ParseException e) {
            ApplicationHelper.showApplicationToast(MainActivity.this, getString(R.string.error_deleting_old_messagerequests), Toast.LENGTH_SHORT);
        }

        messagesAdapter.notifyDataSetChanged();
        setupInterface();
        updateMessageQueue();
    }

    //endregion

    //region data
    private void fetchMessageData(){
        messages = preferenceHelper.getStoredMessages();
        // A new adapter is built over the freshly loaded list rather than notifying the old one,
        // because the old adapter still holds the previous list.
        messagesAdapter = new MessagesAdapter(messages, this);
        lstMessages.setAdapter(messagesAdapter);
        messagesAdapter.notifyDataSetChanged();
    }

    private void fetchDestinationsData(){
        // Reloads users from preferences; getUsersMethod stores the server's list there before it
        // calls setupInterface.
        users = preferenceHelper.getStoredUsers();

        String specificDestination = ApplicationHelper.getMyWaiterCallSpecificDestination(this);
        //se è impostato mywaitercall con desttinazione fissa lancia un toast
        if (ApplicationHelper.getMyWaiterCallDestinations(this).equals(MyWaiterCallDestinations.SPECIFIC_DESTINATION)){
            if (users.containsUsername(specificDestination)){
                if (users.get(ApplicationHelper.getMyWaiterCallSpecificDestination(this)).getAddress().equals("")){
                    ApplicationHelper.showApplicationToast(this, getString(R.string.error_specific_destination_not_logged), Toast.LENGTH_SHORT);
                }
            }
        }
    }
    //endregion

    //region onClick
    public void startSettings(View view) {
        Intent settingsActivityIntent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(settingsActivityIntent);
    }

    /**
     * The clicked button's text is the destination user, looked up in users for its address.
     * Buttons with empty text do nothing.
     */
    public void btnSendMessage(View view) {

        Button button = (Button) view;
        String destinationUsername = button.getText().toString();

        if (!destinationUsername.isEmpty()) {
            String messageToSend = txtMessage.getText().toString();

            // For example, destination "T2" and text "Water" give the send_message string followed
            // by " T2: Water".
            String messageSentOkConfirmation = getString(R.string.send_message) + " " + destinationUsername + ": " + messageToSend;

            String address = users.get(destinationUsername).getAddress();

            // A null or empty address means the destination has no known address. After the
            // dialog, the user list is refreshed from the server and the grid is rebuilt.
            if (address == null || address.isEmpty())
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.user_not_logged_title)
                        .setMessage(R.string.user_not_logged)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIconAttribute(android.R.attr.alertDialogIcon).show();

                getUsersMethod();
            } else {

                // A sync request carrying this client's credentials and current address goes to
                // the server before the message; its result is not checked.
                RequestHelper.sendSyncRequest(ApplicationHelper.getServerAddress(this), ApplicationHelper.getClientUsername(this),
                        ApplicationHelper.getClientPassword(this), ApplicationHelper.getClientCurrentAddress(this), this);

                // The message goes directly to the destination's own address, not through the
                // server.
                String response = RequestHelper.sendMessageRequest(address, messageToSend, destinationUsername, this);
                // On failure the raw response is shown and users are refreshed, so the next tap
                // uses the server's current addresses.
                if (!NetUtils.isSuccessReponse(response)){
                    ApplicationHelper.showApplicationToast(this, response, Toast.LENGTH_SHORT);
                    getUsersMethod();
                } else {
                    ApplicationHelper.showApplicationToast(this, messageSentOkConfirmation, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    public void startMessageRequestManager(View view) {
        Intent messageQueueManagerIntent = new Intent(this, MessageQueueManagerActivity.class);
        startActivity(messageQueueManagerIntent);
    }
    //endregion

    //region client server manager
    private void setupClientServer() {

        try {
            // If the client server fails to start with an IOException, a toast is shown and init
            // carries on with the rest of the setup.
            AppSessionSingleton.getInstance().initClientServer(this);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    //endregion

    @Override
    public void onBackPressed() {
        // Back never closes this screen directly; it always asks for logout.
        askLogOut();
    }

    public void sendGetUsers(View view) {
        getUsersMethod();
    }

    /**
     * Reloads the users from the server. On success it stores them and reruns setupInterface,
     * which rebuilds the grid from the new list.
     */
    private void getUsersMethod() {

        String serverResponse = RequestHelper.sendGetUsersRequest(
                ApplicationHelper.getServerAddress(this), this);

        if (!NetUtils.isSuccessReponse(serverResponse)){
            Toast.makeText(this, R.string.error_sync, Toast.LENGTH_SHORT).show();
            // The failed response is printed as an exception's stack trace for logging; nothing is
            // thrown.
            new Exception(serverResponse).printStackTrace();

        } else {

            // The result is parsed from the JSON-RPC getUsers response. A null result is treated
            // as a sync error, and the stored users are kept.
            Users updatedUsers = StringsHelper.fromJson(serverResponse, JsonRPC2getUsersResponse.class).getResponseResult();
            if (updatedUsers != null) {
                preferenceHelper.storeUsers(updatedUsers);
                setupInterface();
            } else {
                Toast.makeText(this, R.string.error_sync, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
