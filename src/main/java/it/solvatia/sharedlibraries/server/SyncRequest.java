package it.solvatia.sharedlibraries.server;

import it.solvatia.sharedlibraries.server.RPCcomunications.RPCServerRequest;

/**
 * Log-in and periodic sync of a client: its user, the MD5 of its password and the address
 * ("ip:port") that messages for it go to.
 */
public class SyncRequest implements RPCServerRequest {

    private int requestId;
    private String userName;
    private String password;
    private String address;

    public SyncRequest(int requestId, String userName, String password, String address) {
        this.requestId = requestId;
        this.userName = userName;
        this.password = password;
        this.address = address;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getAddress() {
        return address;
    }
}
