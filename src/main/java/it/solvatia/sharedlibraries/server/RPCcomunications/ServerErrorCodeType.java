/*
 * Error codes paired with their integers, with a reverse lookup from an integer back to a
 * constant.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

public enum ServerErrorCodeType {
    NO_ERROR(0),
    /**
     * The codes from -32700 to -32603 are the predefined JSON-RPC 2.0 error codes; the
     * server-specific ones below sit in its -32000 to -32099 range.
     */
    PARSE_ERROR(-32700),
    INVALID_REQUEST(-32600),
    METHOD_NOT_FOUND(-32601),
    INVALID_PARAMS(-32602),
    INTERNAL_ERROR(-32603),
    SERVER_ERROR_GENERIC(-32000),
    SERVER_ERROR_UNREGISTERED_CLIENT(-32001),
    SERVER_ERROR_OPERATOR_NOT_FOUND(-32002),
    SERVER_ERROR_CHECKSUM(-32003),
    SERVER_ERROR_UNIDENTIFIED_CLIENT(-32004),
    SERVER_ERROR_INVALID_CLIENT_ID(-32005),
    SERVER_ERROR_ALREADY_PROCESSED_REQUEST(-32006),
    SERVER_ERROR_UNKNOWN_METHOD(-32007),
    SERVER_ERROR_INVALID_METHOD(-32008),
    SERVER_ERROR_INVALID_REQUEST_ID(-32009),
    SERVER_ERROR_INVALID_APPLICATION(-32010),
    SERVER_ERROR_UNIMPLEMENTED_METHOD(-32011),
    SERVER_ERROR_MAX_ACTIVE_CLIENTS_EXCEEDED(-32012),
    SERVER_ERROR_UNIMPLEMENTED_FUNCTION(-32013);

    private int value;

    private ServerErrorCodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static ServerErrorCodeType getErrorCodeType(int value) {

        for (ServerErrorCodeType e : ServerErrorCodeType.values()) {
            if (e.getValue() == value)
                return e;
        }

        // Unlisted codes fall back here: -32050 gives SERVER_ERROR_GENERIC, while -32006 has
        // already returned SERVER_ERROR_ALREADY_PROCESSED_REQUEST from the loop.
        return value == NO_ERROR.getValue() ? NO_ERROR : SERVER_ERROR_GENERIC;
    }
}
