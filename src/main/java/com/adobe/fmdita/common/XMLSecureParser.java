package com.adobe.fmdita.common;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM parser factories that do not expand external general entities or XIncludes, so a document
 * cannot pull in outside files through its content. DOCTYPEs stay allowed: DITA files declare
 * them, and their DTDs (with their parameter-entity modules) are resolved through the entity
 * resolver or catalog the caller sets.
 */
public class XMLSecureParser {

	public static DocumentBuilderFactory getSecureParser() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The SAX feature name. An implementation that does not know it throws
		// ParserConfigurationException.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// xi:include elements stay plain elements instead of pulling in the files they name.
		factory.setXIncludeAware(false);
		return factory;
	}
}
