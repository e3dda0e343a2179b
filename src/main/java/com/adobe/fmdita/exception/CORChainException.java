/*
 * Checked exception carrying a message, with or without an underlying cause.
 */
package com.adobe.fmdita.exception;

public class CORChainException extends Exception {

	public CORChainException(String message){
		super(message);
	}
	public CORChainException(String message, Throwable cause){
		super(message, cause);
	}
}
