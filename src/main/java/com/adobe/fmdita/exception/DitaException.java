/*
 * Checked exception that carries only a message, with no cause.
 */
package com.adobe.fmdita.exception;

public class DitaException extends Exception {
	
	public DitaException(String msg) {
		super(msg);
	}
}
