/*
 * Unchecked exception built from a message, optionally wrapping the throwable behind the failure.
 */
package com.adobe.fmdita.exception;

public class PresetParseException extends  RuntimeException {
    public PresetParseException (String message) {
        super (message);
    }

    public PresetParseException (String message, Throwable throwable) {
        super (message, throwable);
    }
}
