/*
 * Holds an HTTP request error message, which getError returns as given.
 */
package it.solvatia.sharedlibraries.net;

/**
 * Errore di richiesta HTTP
 *
 */
public class HttpRequestError {
    String error;

    public HttpRequestError(String error){
        this.error = error;
    }

    public String getError() {
        return error;
    }

}
