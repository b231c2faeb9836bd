/*
 * Names the RPC methods the server knows and turns an incoming method string into one of them,
 * ignoring case.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

public enum RPCServerMethod {
    sync,
    message,
    get_users;

    /**
     * Compares against each constant's name, ignoring case: "SYNC" gives sync, "get-users" gives
     * null, and a null method also gives null because equalsIgnoreCase(null) is false.
     */
    public static RPCServerMethod getServerMethod(String method) {

        for (RPCServerMethod m : RPCServerMethod.values()) {
            if (m.toString().equalsIgnoreCase(method))
                return m;
        }

        return null;
    }
}
