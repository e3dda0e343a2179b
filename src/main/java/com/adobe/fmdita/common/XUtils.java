package com.adobe.fmdita.common;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

/**
 * Small helpers for streams, multi-valued properties and XPath values.
 */
public class XUtils {

	/**
	 * Reads the whole stream as UTF-8 text; an empty stream gives "".
	 */
	public static String convertStreamToString(InputStream is) {
		// Closing the scanner also closes the given stream.
		try (Scanner scanner = new Scanner(is, StandardCharsets.UTF_8.name())) {
			// \A matches only at the start of input, so the first token is the whole stream.
			scanner.useDelimiter("\\A");
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	/**
	 * The values of the property as strings, single- or multi-valued; an empty array when the
	 * node has no such property.
	 */
	public static String[] getStringsProperty(Node node, String name) throws RepositoryException {
		if (!node.hasProperty(name)) {
			return new String[0];
		}
		Property property = node.getProperty(name);
		if (!property.isMultiple()) {
			// A single value comes back as a one-element array, so callers need not check
			// isMultiple.
			return new String[] { property.getString() };
		}
		Value[] values = property.getValues();
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = values[i].getString();
		}
		return strings;
	}

	/**
	 * Escapes a value for use inside a single-quoted XPath string literal (a quote is doubled).
	 * Null stays null.
	 */
	public static String encodeValueForXPath(String value) {
		// Example: O'Neil becomes O''Neil, to be placed inside '...'.
		return value == null ? null : value.replace("'", "''");
	}
}
