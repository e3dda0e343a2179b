/*
 * Gathers the distinct whitespace-separated values of a configured list of attributes across every
 * element it visits, keyed by attribute name. getCAttr renders them as a JSON object.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.AttributeParser;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class DOMConditionalAttributeCollector implements DOMVisitor {

	private List<String> cAttrList = null;
	private final Map<String, Set<String>> cAttrMap = new HashMap<>();

	/**
	 * Each non-empty set is turned into a list by AttributeParser and placed under its attribute
	 * name. With nothing collected, the result is "{}".
	 */
	public String getCAttr() throws JSONException {
		JSONObject obj = new JSONObject();
		for(Map.Entry<String, Set<String>> attr : cAttrMap.entrySet()) {
			Set<String> values = attr.getValue();
			if(values != null && !values.isEmpty()) {
				obj.put(attr.getKey(), new AttributeParser().parseAndGetAttributeList(values));
			}
		}
		return obj.toString();
	}


	public DOMConditionalAttributeCollector(List<String> cAttrList) {
		this.cAttrList = cAttrList;
	}

	@Override
	public void visit(Element el, String source, String enc) throws Exception {
		for(String attribute : cAttrList) {
			// getAttribute returns an empty string for a missing attribute, which isBlank skips.
			// Example: audience="admin  user" adds admin and user to the audience set, and repeats
			// from other elements merge into the same set.
			String value = el.getAttribute(attribute);
			if(!StringUtils.isBlank(value)) {
				Set<String> valList = new HashSet<>();
				valList.addAll(Arrays.asList(split(value, "\\s+")));

				if(!valList.isEmpty()) {
					if(!cAttrMap.containsKey(attribute)) {
						cAttrMap.put(attribute, new HashSet<>());
					}
					Set<String> cAttrSet = cAttrMap.get(attribute);
					cAttrSet.addAll(valList);
				}
			}
		}
	}

	// splitChars is a regular expression
	private static String[] split(String input, String splitChars) {
	    // omitEmptyStrings drops the empty token that leading whitespace would produce, so " a  b"
	    // gives [a, b].
	    return Iterables.<String>toArray(
	        Splitter.onPattern(splitChars).omitEmptyStrings().split(input), String.class);
	}
}
