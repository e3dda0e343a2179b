/*
 * Unchecked exception built from a message, optionally wrapping the throwable that caused it.
 */
package com.adobe.fmdita.exception;

public class NodeJsExtractException extends RuntimeException {
    public NodeJsExtractException(String message) {
        super(message);
    }

    public NodeJsExtractException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
