package it.solvatia.sharedlibraries.helpers;

/**
 * CLIENT only logs in to a server; SERVER_CLIENT also runs the MessageServer on this device.
 */
public enum ApplicationMode {
    CLIENT("CLIENT"),
    SERVER_CLIENT("SERVER_CLIENT");

    private String value;

    private ApplicationMode(String value) {
        this.value = value;
    }

    /**
     * The value stored by the pref_general_appmode setting.
     */
    public String getStingValue() {
        return value;
    }
}
