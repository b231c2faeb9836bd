/*
 * Supplies the rows of a spinner of send/receive modes, each shown as the localized label from
 * SendReceiveMode.getValueString. getCount and getItem read straight from the list given to the
 * constructor.
 */
package it.solvatia.sharedlibraries.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.solvatia.sharedlibraries.R;
import it.solvatia.sharedlibraries.data.SendReceiveMode;

import java.util.List;

public class SendReceiveModeAdapter extends BaseAdapter {
    private List<SendReceiveMode> sendReceiveModeList;
    private Context context;

    public SendReceiveModeAdapter(List<SendReceiveMode> sendReceiveModeList, Context context) {
        this.sendReceiveModeList = sendReceiveModeList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return sendReceiveModeList.size();
    }

    @Override
    public Object getItem(int i) {
        return sendReceiveModeList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as it is; only its text is replaced below.
        if (view == null) {
            // Inflated with a null parent, so the layout root's params are not applied.
            view = LayoutInflater.from(context).inflate(R.layout.spinner_send_receive_mode_row, null);
        }

        TextView txbSendRecMode = view.findViewById(R.id.txtSendReceiveModeRow);
        txbSendRecMode.setText(SendReceiveMode.getValueString(sendReceiveModeList.get(i), view.getContext()));

        return view;
    }
}
