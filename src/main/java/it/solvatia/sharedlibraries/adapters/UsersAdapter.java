/*
 * Backs a list or spinner with the caller's own list of UserData. Count, item and id come straight
 * from that list, with the position used as the id, and getView puts each user's username into the
 * platform's one-line row, inflating a new row only when none is recycled.
 */
package it.solvatia.sharedlibraries.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.solvatia.sharedlibraries.data.UserData;

import java.util.List;

/**
 * Spinner and list adapter that shows each user by username; getItem gives the UserData.
 */
public class UsersAdapter extends BaseAdapter {
    private List<UserData> users;
    private Context context;

    public UsersAdapter(List<UserData> users, Context context) {
        this.users = users;
        this.context = context;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated with attachToRoot false because the AdapterView adds the row to itself.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, viewGroup, false);
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText(users.get(i).getUsername());

        return view;
    }
}
