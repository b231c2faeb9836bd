/*
 * Protocol version stored in the jsonrpc field of request, response and error objects.
 */
package it.solvatia.sharedlibraries.jsonrpc2;

public class JsonRPC2Definitions {

    public static final String JSONRPC_VERSION = "2.0";
}
