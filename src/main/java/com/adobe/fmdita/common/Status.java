package com.adobe.fmdita.common;

/**
 * Processing state of the document-id update of a file, as stored in its fmDocIdStatus property.
 */
public enum Status {
	DISABLED("disabled"),
	PENDING("pending"),
	COMPLETED("completed");

	private final String value;

	Status(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The constant of a stored value; an unknown value throws IllegalArgumentException.
	 */
	public static Status fromValue(String value) {
		for (Status status : values()) {
			// Exact, case-sensitive match. A null value also throws IllegalArgumentException.
			if (status.value.equals(value)) {
				return status;
			}
		}
		throw new IllegalArgumentException("Unknown status: " + value);
	}
}
