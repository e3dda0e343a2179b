/*
 * Unchecked exception that carries a ResponseCode saying whether something was not found, data was
 * invalid or a save failed, optionally with a message or a wrapped cause.
 */
package com.adobe.fmdita.exception;

public class BACException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum ResponseCode {
        NotFound, InvalidData, SaveError;
    }

    ResponseCode code;
    String message;

    public BACException(ResponseCode code) {
        this.code = code;
    }
    public BACException(ResponseCode code, String message) {
        super(message);
        this.code = code;
    }
    
    public BACException(ResponseCode code, Throwable cause) {
        super(cause);
        this.code = code;
    }


   
}
