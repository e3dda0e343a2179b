/*
 * Checked exception whose public fields hold a UUID, two paths and two Boolean flags; no message
 * reaches the superclass, so getMessage returns null.
 */
package com.adobe.fmdita.exception;

public class UUIDExistsException extends Exception {
	public String path;
	public String otherpath;
	public String uuid;
	public Boolean isMovable;
	public Boolean isRefAGuid;

	public UUIDExistsException(String path, String otherpath, String uuid) {
		this.path = path;
		this.otherpath = otherpath;
		this.uuid = uuid;
		// The short form defaults isMovable to true and isRefAGuid to false.
		this.isMovable = true;
		this.isRefAGuid = false;
	}

	public UUIDExistsException(String path, String otherpath, String uuid, Boolean isMovable, Boolean isRefAGuid) {
		this.path = path;
		this.otherpath = otherpath;
		this.uuid = uuid;
		this.isMovable = isMovable;
		this.isRefAGuid = isRefAGuid;
	}
}
