package com.adobe.fmdita.exception;

/**
 * Unchecked: the called operation is not allowed on this object.
 */
public class MethodNotAllowedException extends RuntimeException {

	/**
	 * Carries only a message; no cause is attached.
	 */
	public MethodNotAllowedException(String message) {
		super(message);
	}
}
