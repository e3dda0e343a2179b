/*
 * Unchecked exception for a missing resource; the three-argument constructor stores the UI name in
 * resourcePath and the resource type in exceptionIssuer, which both stay null otherwise.
 */
package com.adobe.fmdita.exception;

public class DxmlResourceNotFoundException extends RuntimeException {
    public String resourcePath;
    public String exceptionIssuer;

    public DxmlResourceNotFoundException(String message) {
        super(message);
    }

    public DxmlResourceNotFoundException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DxmlResourceNotFoundException(String uiName, String resourceType, String message) {
        super(message);
        this.resourcePath = uiName;
        this.exceptionIssuer = resourceType;
    }
}
