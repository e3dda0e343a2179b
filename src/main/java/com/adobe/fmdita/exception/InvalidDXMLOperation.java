/*
 * Checked exception signalling an invalid operation, built from a message and optionally a cause.
 */
package com.adobe.fmdita.exception;

public class InvalidDXMLOperation extends Exception {
    public InvalidDXMLOperation(String message) {
        super(message);
    }

    public InvalidDXMLOperation(String message, Throwable throwable) {
        super(message, throwable);
    }
}
