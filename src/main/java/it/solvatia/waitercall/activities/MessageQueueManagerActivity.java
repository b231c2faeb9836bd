/*
 * Shows the whole MessageQueue in a list and lets the user mark received requests as read or clear
 * the queue. onCreate first purges old requests, then binds an adapter to the list that
 * MessageQueue.getRequests returns. A swipe right marks a RECEIVED entry read at the same
 * position, both in that list and in MessageQueue. The delete action clears both, and back,
 * whether the system back or the screen's own button, starts MainActivity instead of finishing
 * this screen.
 */
package it.solvatia.waitercall.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.sharedlibraries.adapters.RecyclerViewMessageRequestsAdapter;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;
import it.solvatia.waitercall.R;
import it.solvatia.waitercall.activities.editors.LogActivity;

import java.text.ParseException;
import java.util.List;

public class MessageQueueManagerActivity extends AppCompatActivity {

    private RecyclerView rcvMessageRequests;

    /**
     * The list from MessageQueue.getRequests; swipes and the clear action update it and the queue
     * side by side, addressing both by the same position.
     */
    private List<MessageRequest> tempRequests;

    private RecyclerViewMessageRequestsAdapter messageRequestsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_queue_manager);

        try {
            // Old requests are purged before the list is read, so they are not shown. A
            // ParseException only produces a toast, and the screen still loads.
            MessageQueue.deleteOldRequests();
        } catch (ParseException e) {
            ApplicationHelper.showApplicationToast(MessageQueueManagerActivity.this, getString(R.string.error_deleting_old_messagerequests), Toast.LENGTH_SHORT);
        }

        tempRequests = MessageQueue.getRequests();
        rcvMessageRequests = findViewById(R.id.rcvMessageRequests);
        // Declares that the RecyclerView's own size does not depend on its adapter's contents.
        rcvMessageRequests.setHasFixedSize(true);

        messageRequestsAdapter = new RecyclerViewMessageRequestsAdapter(tempRequests);

        rcvMessageRequests.setAdapter(messageRequestsAdapter);
        rcvMessageRequests.setLayoutManager(new LinearLayoutManager(this));

        //swipe: setta il messaggio ricevuto come "letto"
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false rejects every move, so entries keep their order.
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
                //aggiorna la entry nella lista temp
                if (tempRequests.get(vh.getAdapterPosition()).getMessageState().equals(MessageSentReceived.RECEIVED)){
                    tempRequests.get(vh.getAdapterPosition()).setRead(true);
                    MessageQueue.setRead(vh.getAdapterPosition());
                }
                //aggiorna l'adatter listview
                messageRequestsAdapter.notifyDataSetChanged();
            }
        };

        // The helper is attached once per onCreate and is not kept in a field.
        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(rcvMessageRequests);
    }

    private void askSetReadRequest(final int position){

        new AlertDialog.Builder(this)
                .setTitle(R.string.message_request_askread_title)
                .setMessage(R.string.message_request_askread_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    // Marks the entry read in the queue and in the local list at the same
                    // position, then redraws.
                    public void onClick(DialogInterface dialog, int which) {
                        //setta il messaggio come "letto"
                        MessageQueue.setRead(position);
                        //aggiorna la entry nella lista temp
                        tempRequests.get(position).setRead(true);
                        //aggiorna l'adatter listview
                        messageRequestsAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon).show();
    }

    /**
     * Starts MainActivity with a new intent and does not finish this activity.
     */
    public void onBackActivityPressed(View view) {
        Intent intent = new Intent(MessageQueueManagerActivity.this, MainActivity.class);
        startActivity(intent);
    }

    public void onDeleteClick(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.message_request_askdelete_queue_title)
                .setMessage(R.string.message_request_askdelete_queue_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // The queue and the local list are both emptied before the adapter is
                        // notified, so the adapter ends up with an empty list.
                        MessageQueue.clearQueue();
                        tempRequests.clear();
                        messageRequestsAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon).show();
    }

    public void startLogActivity(View view) {
        Intent intent = new Intent(MessageQueueManagerActivity.this, LogActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action: super is not called, so this screen is not finished
        // and MainActivity is started instead.
        Intent intent = new Intent(MessageQueueManagerActivity.this, MainActivity.class);
        startActivity(intent);
    }
}
