package com.adobe.fmdita.common;

import javax.jcr.Property;
import javax.jcr.RepositoryException;

/**
 * Wraps a JCR property; repository errors surface as IllegalStateException.
 */
public class PropertyHolder {

	protected Property property;

	public PropertyHolder(Property property) {
		this.property = property;
	}

	public String getName() {
		try {
			return property.getName();
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getString() {
		try {
			return property.getString();
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getLong() {
		try {
			// A value that cannot be converted to a long also ends in IllegalStateException
			// (ValueFormatException is a RepositoryException).
			return property.getLong();
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}

	public Boolean getBoolean() {
		try {
			// Boxed but never null: either a value or an exception.
			return property.getBoolean();
		} catch (RepositoryException e) {
			throw new IllegalStateException(e);
		}
	}
}
