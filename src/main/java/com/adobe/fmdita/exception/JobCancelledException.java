/*
 * Unchecked exception with no constructors of its own, message or fields.
 */
package com.adobe.fmdita.exception;

public class JobCancelledException extends RuntimeException {}
