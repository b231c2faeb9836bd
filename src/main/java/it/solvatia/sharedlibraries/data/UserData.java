/*
 * Holds one user's credentials and address plus settings: send/receive mode, configuration
 * permission, hidden flag and a vibration value. Users stores these records and matches them with
 * equals on username, password and address.
 */
package it.solvatia.sharedlibraries.data;

public class UserData {

    /**
     * Users calls equals on these values, so they must be non-null when a record is stored there.
     */
    private String username;
    private String password;
    private String address;
    private SendReceiveMode sendReceiveMode;
    private Boolean configurationEnabled;
    private Boolean hiddenUser;
    private long vibration;

    /**
     * Defaults are empty strings, SEND_RECEIVE mode, configuration enabled and vibration 0.
     */
    public UserData() {
        this.username = "";
        this.password = "";
        this.address = "";

        this.sendReceiveMode = SendReceiveMode.SEND_RECEIVE;
        this.configurationEnabled = true;
        // hiddenUser copies configurationEnabled, so a default user starts hidden as well as
        // configurable.
        this.hiddenUser = configurationEnabled;
        this.vibration = 0;
    }

    public UserData(String username, String password, String address, SendReceiveMode sendReceiveMode,
                    boolean configurationEnabled, boolean hiddenUser, long vibration){
        this.username = username;
        this.password = password;
        this.address = address;

        this.sendReceiveMode = sendReceiveMode;
        this.configurationEnabled = configurationEnabled;
        this.hiddenUser = hiddenUser;
        this.vibration = vibration;
    }

    /**
     * This constructor does not assign address, so it stays null until setAddress is called.
     */
    public UserData(String username, String password, SendReceiveMode sendReceiveMode,
                    boolean configurationEnabled, boolean hiddenUser, long vibration){
        this.username = username;
        this.password = password;

        this.sendReceiveMode = sendReceiveMode;
        this.configurationEnabled = configurationEnabled;
        this.hiddenUser = hiddenUser;
        this.vibration = vibration;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAddress() {
        return address;
    }

    public SendReceiveMode getSendReceiveMode() {
        return sendReceiveMode;
    }

    public Boolean getConfigurationEnabled() {
        return configurationEnabled;
    }

    public Boolean getHiddenUser() {
        return hiddenUser;
    }

    public long getVibration() {
        return vibration;
    }

    public void setVibration(long vibration) {
        this.vibration = vibration;
    }
}
