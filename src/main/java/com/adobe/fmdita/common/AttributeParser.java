package com.adobe.fmdita.common;

import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class AttributeParser {


	public String parseAndGetAttributeList(Set<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			// Collapses whitespace runs so each token is CSV-escaped on its own. For example, {"a
			// b"} gives "a,b".
			value = value.trim().replaceAll("\\s+", " ");
			String[] str = value.split(" ");
			for (String s : str) {
                sb.append(",");
                sb.append(StringEscapeUtils.escapeCsv(s));
			}
		}
		// Drops the leading comma; an empty set gives an empty string.
		return sb.length() > 0 ? sb.substring(1) : "";
	}
}
