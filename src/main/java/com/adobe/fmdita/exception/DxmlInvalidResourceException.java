/*
 * Checked exception for an invalid resource; only the three-argument constructor fills the public
 * fields, with the UI name and the resource type, which otherwise stay null.
 */
package com.adobe.fmdita.exception;

public class DxmlInvalidResourceException extends Exception {
    public String resource;
    public String exceptionIssuer;

    public DxmlInvalidResourceException(String message) {
        super(message);
    }

    public DxmlInvalidResourceException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public DxmlInvalidResourceException(String uiName, String resourceType, String message) {
        super(message);
        this.resource = uiName;
        this.exceptionIssuer = resourceType;
    }
}
