/*
 * Full message list screen. On open it purges old requests and shows the requests the MessageQueue
 * then holds. A right swipe marks a received message read in both the list and the queue. The
 * delete button, once confirmed, empties both the queue and the list, and the back button closes
 * the screen.
 */
package it.solvatia.wearable.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.R;
import it.solvatia.sharedlibraries.adapters.RecyclerViewMessageRequestsAdapter;
import it.solvatia.sharedlibraries.data.MessageQueue;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.helpers.ApplicationHelper;
import it.solvatia.sharedlibraries.server.MessageRequest;

import java.text.ParseException;
import java.util.List;

public class WearMessageActivity extends AppCompatActivity {
    private RecyclerView rcvMessageRequests;
    private RecyclerViewMessageRequestsAdapter messageRequestsAdapter;
    /**
     * List returned by MessageQueue.getRequests in onCreate and handed to the adapter; swipes and
     * deletes change it in place.
     */
    private List<MessageRequest> tempRequests;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_message);
        //delete old requests
        try {
            // A ParseException only shows a toast; the screen still opens with whatever the queue
            // holds.
            MessageQueue.deleteOldRequests();
        } catch (ParseException e) {
            ApplicationHelper.showApplicationToast(this,getString(R.string.error_deleting_old_messagerequests),Toast.LENGTH_SHORT);
        }
        tempRequests = MessageQueue.getRequests();
        rcvMessageRequests = findViewById(R.id.rcvMessageRequests);
        // Tells RecyclerView that item changes do not alter its own size, so it need not
        // re-measure itself for them.
        rcvMessageRequests.setHasFixedSize(true);

        //set the adapter
        messageRequestsAdapter = new RecyclerViewMessageRequestsAdapter(tempRequests);
        rcvMessageRequests.setAdapter(messageRequestsAdapter);
        rcvMessageRequests.setLayoutManager(new LinearLayoutManager(this));
        //set the slide to right
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            // Dragging is turned off, with no drag directions and onMove refusing, so only right
            // swipes do anything.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            // The same adapter position indexes tempRequests and the queue, so both must keep the
            // same order. Sent messages are left as they are, but the list is redrawn in every
            // case.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //mark a received message as read in the list and in the queue
                if(tempRequests.get(viewHolder.getAdapterPosition()).getMessageState().equals(MessageSentReceived.RECEIVED)) {
                    tempRequests.get(viewHolder.getAdapterPosition()).setRead(true);
                    MessageQueue.setRead(viewHolder.getAdapterPosition());
                }
                // Redraws every row, which also puts the swiped row back on screen.
                messageRequestsAdapter.notifyDataSetChanged();
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(rcvMessageRequests);
    }

    //on delete (removes all) message request
    public void onDeleteClick(View v)
    {
        //create new alertdialog
        new AlertDialog.Builder(this)
                .setTitle(R.string.message_request_askdelete_queue_title)
                .setMessage(R.string.message_request_askdelete_queue_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // The queue is cleared first, then the local list, so both end up empty before
                    // the redraw.
                    public void onClick(DialogInterface dialog, int which) {
                        //delete from the database and clear the message queue
                        MessageQueue.clearQueue();
                        //clear the list created
                        tempRequests.clear();
                        //update the recycler
                        messageRequestsAdapter.notifyDataSetChanged();
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Does nothing; the dialog just closes and the queue is kept.
                    public void onClick(DialogInterface dialog, int which) {
                    }})
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .show();
    }

    public void onBackButtonClick(View v)
    {
        // Back to the WearMainActivity that opened this screen.
        this.finish();
    }
}
