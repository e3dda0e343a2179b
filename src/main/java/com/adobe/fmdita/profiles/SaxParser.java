/*
 * Wraps one SAX XMLReader that is set up in one of two modes. setValidating builds a
 * namespace-aware Xerces reader that validates against DTDs and XML Schemas and resolves entities
 * through a catalog resolver. setNonValidation builds a plain namespace-aware reader with
 * validation off. One of them must run before parse, setProperty or either handler setter, because
 * those forward to the reader field, which stays null until then. Running a setup method again
 * replaces the factory, parser and reader, so handlers set earlier are dropped.
 */
package com.adobe.fmdita.profiles;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.apache.xerces.util.XMLCatalogResolver;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class SaxParser
{
	SAXParserFactory factory = null;
	SAXParser parser = null;
	XMLReader reader = null;
	
	
	public void setValidating(XMLCatalogResolver resolver) throws ParserConfigurationException, SAXException
	{        
		// The context class loader is switched to the Xerces loader for the factory lookup and
		// restored in the finally block, even if newInstance throws.
		ClassLoader contextClassLoader =  Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(SAXParserFactoryImpl.class.getClassLoader());
		
		try
		{
			factory = SAXParserFactory.newInstance("org.apache.xerces.jaxp.SAXParserFactoryImpl", SAXParserFactoryImpl.class.getClassLoader());
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
		
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		// External general entities are not expanded, in either mode.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser = factory.newSAXParser();
		reader = parser.getXMLReader();

		final String features = "http://apache.org/xml/features/";

		reader.setFeature("http://xml.org/sax/features/validation", true);
		reader.setFeature(features + "validation/schema", true);
		// With dynamic validation, Xerces validates a document only when it declares a grammar.
		reader.setFeature(features + "validation/dynamic", true);
		reader.setFeature("http://xml.org/sax/features/use-entity-resolver2", true);
		// This pool keeps schema grammars out of the pool, so schemas are not reused from one
		// parse to the next.
		reader.setProperty("http://apache.org/xml/properties/internal/grammar-pool",
            new XMLGrammarPoolImplUtils());

        // Every entity and schema lookup goes through the catalog resolver.
        reader.setEntityResolver(resolver);
	}

	/**
	 * Uses the platform default factory, with no class loader switch.
	 */
	public void setNonValidation() throws ParserConfigurationException, SAXException
	{
		factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser = factory.newSAXParser();
		reader = parser.getXMLReader();

		final String features = "http://apache.org/xml/features/";

		reader.setFeature("http://xml.org/sax/features/validation", false);
		reader.setFeature(features + "validation/schema", false);
		
	}

	/*
	 * Parse the FMDita File
	 */
	public void parse(InputStream stream)throws SAXException, IOException{
		reader.parse(new InputSource(stream));
	}

	public void setProperty(String property, Object obj) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		reader.setProperty(property,  obj);
	}

	public void parse(InputSource source) throws SAXException, IOException {
		reader.parse(source);
	}

	public void setErrorHandler(ErrorHandler handler) {
		reader.setErrorHandler(handler);
	}

	public void setContentHandler(ContentHandler handler) {
		reader.setContentHandler(handler);
	}
}
