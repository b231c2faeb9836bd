package it.solvatia.sharedlibraries.net;

/**
 * Tipo di autorizzazione HTTP supportata
 */
public enum HttpAuthType {
    /**
     * Only these two schemes exist; no header text is stored with them.
     */
    Basic,
    Bearer
}
