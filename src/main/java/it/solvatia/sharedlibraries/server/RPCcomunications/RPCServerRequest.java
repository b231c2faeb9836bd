/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package it.solvatia.sharedlibraries.server.RPCcomunications;

public interface RPCServerRequest {
}
