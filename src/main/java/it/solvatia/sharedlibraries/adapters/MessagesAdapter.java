package it.solvatia.sharedlibraries.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import it.solvatia.sharedlibraries.data.Messages;

/**
 * List adapter of the preset message texts; getItem gives the String. It keeps the list it is
 * given, so changes to that list show once the adapter is notified.
 */
public class MessagesAdapter extends ArrayAdapter<String> {

    public MessagesAdapter(Messages messages, Context context) {
        super(context, android.R.layout.simple_list_item_1, messages);
    }
}
