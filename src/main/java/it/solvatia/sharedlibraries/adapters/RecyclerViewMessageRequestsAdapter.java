/*
 * Binds a list of message requests to RecyclerView rows, showing the time sent, the content, a
 * title and a sent/received icon, and tinting each row by its state. onCreateViewHolder inflates a
 * row and caches its views in the holder, onBindViewHolder fills them for one position, and
 * getItemCount sizes the list from the same list the adapter was built with. The list is held by
 * reference, so changes to it appear only after the adapter is notified.
 */
package it.solvatia.sharedlibraries.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.solvatia.sharedlibraries.R;
import it.solvatia.sharedlibraries.data.MessageSentReceived;
import it.solvatia.sharedlibraries.server.MessageRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class RecyclerViewMessageRequestsAdapter extends RecyclerView.Adapter<RecyclerViewMessageRequestsAdapter.ViewHolder> {

    /**
     * Stored as passed in, not copied; the positions given to onBindViewHolder index straight into
     * it.
     */
    private List<MessageRequest> requests;

    public RecyclerViewMessageRequestsAdapter(List<MessageRequest> requests) {
        this.requests = requests;
    }

    @Override
    public RecyclerViewMessageRequestsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while passing the parent
        // still lets the layout's params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_message_request_row, parent, false);
        return new RecyclerViewMessageRequestsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        MessageRequest request = requests.get(position);

        // Only hours and minutes are shown, so requests from different days look alike; if reading
        // the date throws ParseException, the row shows an error string instead.
        try {
            // "HH" gives hours 0-23, so a message sent just after midnight shows as 00:05.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
            holder.lblMessageRequestDate.setText(fmt.format(request.getSentDate()));
        } catch (ParseException ex) {
            holder.lblMessageRequestDate.setText(R.string.error_invalid_date_time);
        }

        // Reset to white first because holders are recycled and may still carry an earlier row's
        // colour. Later steps override it: received rows turn light blue, received and read rows
        // turn green, and a forwarding error turns the row red last.
        holder.itemView.setBackgroundResource(R.color.white);

        holder.lblMessageRequestContent.setText(request.getContent());
        // Stays empty for a state that is neither SENT nor RECEIVED.
        String title = "";

        // Sent rows are titled with the destination, received rows with the user name.
        if (request.getMessageState() == MessageSentReceived.SENT) {
            title = request.getDestination();
            holder.imgSentReceived.setImageResource(R.drawable.ic_message_sent_icon);
        } else if (request.getMessageState() == MessageSentReceived.RECEIVED) {
            title = request.getUserName();
            holder.itemView.setBackgroundResource(R.color.light_blue);
            holder.imgSentReceived.setImageResource(R.drawable.ic_message_received_icon);

            if (request.isRead())
                holder.itemView.setBackgroundResource(R.color.green);
        }

        holder.lblMessageRequestTitle.setText(title);

        //(NOTE) Concessa priorità all'errore nel raggiungimento dell'indirizzo
        if (request.isErrForwarding())
            holder.itemView.setBackgroundResource(R.color.red);
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView lblMessageRequestTitle;
        public TextView lblMessageRequestContent;
        public ImageView imgSentReceived;
        public TextView lblMessageRequestDate;

        /**
         * Looks up the four row views once, so binding does not search the layout each time.
         */
        private ViewHolder(View itemView) {
            super(itemView);

            lblMessageRequestTitle = itemView.findViewById(R.id.lblMessageRequestTitle);
            lblMessageRequestContent = itemView.findViewById(R.id.lblMessageRequestContent);
            imgSentReceived = itemView.findViewById(R.id.imgSentReceived);
            lblMessageRequestDate = itemView.findViewById(R.id.lblMessageRequestDate);
        }
    }

}
