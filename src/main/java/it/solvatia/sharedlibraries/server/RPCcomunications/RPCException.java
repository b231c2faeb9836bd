/*
 * Checked exception holding a message, an error code and the failing request's id; the two ints
 * are set in the constructor and only read afterwards.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

public class RPCException extends Exception {

    private int errorCode;

    private int requestId;

    public RPCException(String message, int errorCode, int requestId) {
        super(message);
        this.errorCode = errorCode;
        this.requestId = requestId;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getRequestId() {
        return this.requestId;
    }
}
