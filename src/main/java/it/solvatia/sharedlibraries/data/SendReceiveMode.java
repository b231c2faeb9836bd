/*
 * Names the two send/receive modes by string codes, resolves a code back to its mode, and gives
 * each mode a localized label.
 */
package it.solvatia.sharedlibraries.data;

import android.content.Context;

import it.solvatia.sharedlibraries.R;

public enum SendReceiveMode {
    RECEIVE("RECEIVE"),
    SEND_RECEIVE("SEND_RECEIVE");

    private String value;

    private SendReceiveMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Case-sensitive match on the code; a null or unknown code throws IllegalArgumentException.
     */
    public static SendReceiveMode getSendReceiveMode(String value) {
        for (SendReceiveMode mode : SendReceiveMode.values()) {
            if (mode.getValue().equals(value))
                return mode;
        }

        throw new IllegalArgumentException("SendReceiveMode not found.");
    }

    public static String getValueString(SendReceiveMode mode, Context context) {

        // Any mode other than SEND_RECEIVE falls through to the receive label.
        switch (mode) {
            case SEND_RECEIVE:
                return context.getString(R.string.sendreceive_mode_send_receive);
            default:
                return context.getString(R.string.sendreceive_mode_receive);
        }
    }
}
