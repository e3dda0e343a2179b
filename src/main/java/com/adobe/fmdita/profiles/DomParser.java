/*
 * Wraps a DOM DocumentBuilder that one of the three set methods must build before parse,
 * setEntityResolver or setErrorHandler are called; until then builder is null and those calls
 * throw NullPointerException. Each set method replaces both the factory and the builder, so a
 * resolver or error handler installed earlier is lost and must be set again.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.XMLSecureParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.util.XMLCatalogResolver;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomParser {
	DocumentBuilder builder;
	DocumentBuilderFactory builderFactory = null;
	public DomParser() {
		builder = null;
	}

	/**
	 * Non-validating and namespace-unaware, with DTD grammar and external DTD loading off, so
	 * DOCTYPE references are not fetched.
	 */
	public void setNonValidating() throws ParserConfigurationException {
		this.builderFactory = XMLSecureParser.getSecureParser();

		String FEATURES = "http://apache.org/xml/features/";
		builderFactory.setNamespaceAware(false);
		builderFactory.setValidating(false);
		builderFactory.setSchema(null);
		builderFactory.setFeature("http://xml.org/sax/features/validation", false);
		builderFactory.setFeature(FEATURES + "validation/schema", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builderFactory.setFeature(FEATURES + "validation/dynamic", false);
		this.builder = builderFactory.newDocumentBuilder();
	}
	/**
	 * Validates against a DTD or schema, with the dynamic feature limiting validation to documents
	 * that declare a grammar; the catalog resolver supplies the external files, and
	 * use-entity-resolver2 lets it receive the extended EntityResolver2 calls.
	 */
	public void setValidating(XMLCatalogResolver resolver) throws ParserConfigurationException {
		this.builderFactory = XMLSecureParser.getSecureParser();

		String FEATURES = "http://apache.org/xml/features/";
		builderFactory.setNamespaceAware(true);
		builderFactory.setValidating(true);
		builderFactory.setFeature("http://xml.org/sax/features/validation", true);
		builderFactory.setFeature(FEATURES + "validation/schema", true);
		builderFactory.setFeature(FEATURES + "validation/dynamic", true);
		builderFactory.setFeature("http://xml.org/sax/features/use-entity-resolver2", true);
		this.builder = builderFactory.newDocumentBuilder();
		this.builder.setEntityResolver(resolver);
	}

	public Document parse(InputStream stream) throws SAXException, IOException {
		return this.builder.parse(new InputSource(stream));
	}

	/**
	 * Names the Xerces factory class and points the thread's context class loader at Xerces while
	 * building, restoring the previous loader in finally even on failure.
	 */
	public void setValidatingWithCache(EntityResolver resolver) throws ParserConfigurationException {
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(DocumentBuilderFactoryImpl.class.getClassLoader());
		try {
			this.builderFactory = DocumentBuilderFactory.newInstance("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl",
					DocumentBuilderFactoryImpl.class.getClassLoader());
			String FEATURES = "http://apache.org/xml/features/";
			builderFactory.setNamespaceAware(true);
			builderFactory.setValidating(true);
			// External general entities are not expanded, and nodes are built at once rather than
			// deferred.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/validation", true);
			builderFactory.setFeature(FEATURES + "validation/schema", true);
			builderFactory.setFeature(FEATURES + "validation/dynamic", true);
			builderFactory.setFeature(FEATURES + "dom/defer-node-expansion", false);
			builderFactory.setFeature("http://xml.org/sax/features/use-entity-resolver2", true);
			// Xerces internal grammar-pool property: grammars parsed by this builder are pooled in
			// a new XMLGrammarPoolImplUtils so later parses can reuse them.
			builderFactory.setAttribute("http://apache.org/xml/properties/internal/grammar-pool", new XMLGrammarPoolImplUtils());

			this.builder = builderFactory.newDocumentBuilder();
		    this.builder.setEntityResolver(resolver);
		} finally
		{
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
		

	}

	public Document parse(InputSource source) throws SAXException, IOException {
		return this.builder.parse(source);
	}

	public void setEntityResolver(EntityResolver resolver) {
		this.builder.setEntityResolver(resolver);
		
	}

	public void setErrorHandler(ErrorHandler handler) {
		this.builder.setErrorHandler(handler);
		
	}
}
