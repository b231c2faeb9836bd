/*
 * Map of header names to values. AsyncHttpRequest adds each entry to the connection with one
 * addRequestProperty call.
 */
package it.solvatia.sharedlibraries.net;

import java.util.HashMap;

public class AsyncHttpRequestProperties extends HashMap<String, String> {
}
