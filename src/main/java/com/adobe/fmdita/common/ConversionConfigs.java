/*
 * Loads the conversion input/output settings into four public static maps, one per source kind
 * (Word, HTML, IDML and XSL-based generic), each keyed by list name such as "inputDirs". The Word,
 * HTML and generic files are SAX-parsed by handlers that fill fresh lists, while the IDML file is
 * read as an XML properties file. initializeAllConfigs fills every map, and updateConfigs
 * refreshes one at a time when a config path changes. Every initializer logs and swallows its
 * failures, putting lists into a map only after reading succeeds, so a failed reload keeps the
 * previous entries.
 */
package com.adobe.fmdita.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionConfigs {
	/**
	 * Relative paths, which Sling resolves against the resolver's search paths.
	 */
	private static final String w2d_IO_XmlPath = "fmdita/config/w2d_io.xml";
	private static final String h2d_IO_XmlPath = "fmdita/config/h2d_io.xml";
	private static final String XSLConfigPath = "fmdita/config/XSLConfig.xml";
	private static final String idml2dita_IO_XmlPath = "fmdita/config/idml2dita_io.xml";

	/**
	 * Shared mutable maps read by other code; each reload replaces the lists under its keys.
	 */
	public static Map<String, List<String>> wordConfigs = new HashMap<String, List<String>>();
	public static Map<String, List<String>> htmlConfigs = new HashMap<String, List<String>>();
	public static Map<String, List<String>> idmlConfigs = new HashMap<String, List<String>>();
	public static Map<String, List<String>> genericConfigs = new HashMap<String, List<String>>();

	// Get an instance of the Logger
	protected static final Logger log = LoggerFactory.getLogger(ConversionConfigs.class);

	// SAX parser factory that does not resolve external entities
	private static SAXParserFactory newParserFactory() throws Exception {
		// Disabling external general and parameter entities keeps parsing from loading outside
		// entities; a parser that rejects either feature throws here, and each initializer catches
		// that.
		SAXParserFactory parserFactory = SAXParserFactory.newInstance();
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return parserFactory;
	}

	public static void initializeWordConfigs(ResourceResolver resourceResolver) {
		InputStream is = null;
		try {

			List<String> inputDirs = new ArrayList<String>();
			List<String> outputDirs = new ArrayList<String>();
			List<String> createRevs = new ArrayList<String>();
			List<String> s2tMaps = new ArrayList<String>();
			List<String> props2Propagate = new ArrayList<String>();
			
			// A missing file gives a null resource, so the next line throws and the catch only
			// logs it.
			Resource res = resourceResolver.getResource(w2d_IO_XmlPath);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();

			// W2dPathParser is also used for the html conversion
			SAXParserFactory parserFactory = newParserFactory();
			SAXParser parser = parserFactory.newSAXParser();
			// The handler appends to the five lists while parsing; they are published only after
			// parse returns.
			W2dPathParser handler = new W2dPathParser(inputDirs, outputDirs, createRevs, s2tMaps, props2Propagate);
			parser.parse(is, handler);
			wordConfigs.put("inputDirs", inputDirs);
			wordConfigs.put("outputDirs", outputDirs);
			wordConfigs.put("createRevs", createRevs);
			wordConfigs.put("s2tMaps", s2tMaps);
			wordConfigs.put("props2Propagate", props2Propagate);

		} catch (Exception ex) {
			log.error("Failed to initialize word2dita IO map", ex);
		}
	}

	public static void initializeHtmlConfigs(ResourceResolver resourceResolver) {
		InputStream is = null;
		try {

			List<String> inputDirs = new ArrayList<String>();
			List<String> outputDirs = new ArrayList<String>();
			List<String> createRevs = new ArrayList<String>();
			Resource res = resourceResolver.getResource(h2d_IO_XmlPath);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();

			SAXParserFactory parserFactory = newParserFactory();
			SAXParser parser = parserFactory.newSAXParser();
			// The two extra lists are discarded, so htmlConfigs holds only inputDirs, outputDirs
			// and createRevs.
			W2dPathParser handler = new W2dPathParser(inputDirs, outputDirs, createRevs, new ArrayList<String>(), new ArrayList<String>());
			parser.parse(is, handler);
			htmlConfigs.put("inputDirs", inputDirs);
			htmlConfigs.put("outputDirs", outputDirs);
			htmlConfigs.put("createRevs", createRevs);
		} catch (Exception ex) {
			log.error("Failed to initialize html2dita IO map", ex);
		}
	}

	public static void initializeIdmlConfigs(ResourceResolver resourceResolver) {
		InputStream is = null;
		try {

			List<String> inputDirs = new ArrayList<String>();
			List<String> outputDirs = new ArrayList<String>();
			List<String> createRevs = new ArrayList<String>();

			Properties idml2ditaProperties = getIdmlConfigData(resourceResolver, idml2dita_IO_XmlPath);

			// Each list gets exactly one entry; a key absent from the file adds null, and
			// revisions are always "true".
			inputDirs.add(idml2ditaProperties.getProperty("inputDir"));
			outputDirs.add(idml2ditaProperties.getProperty("ditaFileDir"));
			createRevs.add("true");

			idmlConfigs.put("inputDirs", inputDirs);
			idmlConfigs.put("outputDirs", outputDirs);
			idmlConfigs.put("createRevs", createRevs);
		} catch (Exception ex) {
			log.error("Failed to initialize idml2dita IO map", ex);
		}
	}

	public static void initializeGenericConfigs(ResourceResolver resourceResolver) {
		InputStream is = null;
		try {

			List<String> inputDirs = new ArrayList<String>();
			List<String> outputDirs = new ArrayList<String>();
			List<String> XSLFolders = new ArrayList<String>();
			List<String> XSLPaths = new ArrayList<String>();
			List<String> inputExts = new ArrayList<String>();
			List<String> outputExts = new ArrayList<String>();
			List<String> createRevs = new ArrayList<String>();

			Resource res = resourceResolver.getResource(XSLConfigPath);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();

			SAXParserFactory parserFactory = newParserFactory();
			SAXParser parser = parserFactory.newSAXParser();
			// The handler fills all seven lists in one parse.
			XSLConfigParser handler = new XSLConfigParser(inputDirs, outputDirs, XSLFolders, XSLPaths, inputExts, outputExts, createRevs);
			parser.parse(is, handler);
			genericConfigs.put("inputDirs", inputDirs);
			genericConfigs.put("outputDirs", outputDirs);
			genericConfigs.put("XSLFolders", XSLFolders);
			genericConfigs.put("XSLPaths", XSLPaths);
			genericConfigs.put("inputExts", inputExts);
			genericConfigs.put("outputExts", outputExts);
			genericConfigs.put("createRevs", createRevs);

		} catch (Exception ex) {
			log.error("Failed to initialize generic2dita IO map", ex);
		}
	}

	/**
	 * Each initializer catches its own errors, so one bad file does not stop the others loading.
	 */
	public static void initializeAllConfigs(ResourceResolver resourceResolver) {
		initializeWordConfigs(resourceResolver);
		initializeHtmlConfigs(resourceResolver);
		initializeIdmlConfigs(resourceResolver);
		initializeGenericConfigs(resourceResolver);
	}

	/**
	 * Matches by substring, so a changed path below a config file, e.g. its jcr:content node, also
	 * triggers the reload; only the first matching kind is reloaded and other paths are ignored.
	 */
	public static void updateConfigs(String propPath, ResourceResolver resourceResolver) {
		if (propPath.contains(w2d_IO_XmlPath)) {
			initializeWordConfigs(resourceResolver);
		} else if (propPath.contains(h2d_IO_XmlPath)) {
			initializeHtmlConfigs(resourceResolver);
		} else if (propPath.contains(idml2dita_IO_XmlPath)) {
			initializeIdmlConfigs(resourceResolver);
		} else if (propPath.contains(XSLConfigPath)) {
			initializeGenericConfigs(resourceResolver);
		}
	}

	/**
	 * Always returns a Properties object, empty when reading fails. Repository and IO errors are
	 * logged here, but a missing resource throws NullPointerException to the caller.
	 */
	public static Properties getIdmlConfigData(ResourceResolver resourceResolver, String configFilePath) {

		Properties config = new Properties();

		try {

			Resource res = resourceResolver.getResource(configFilePath);
			Node ntFileNode = res.adaptTo(Node.class);

			try {
				Node ntResourceNode = ntFileNode.getNode("jcr:content");
				InputStream is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();

				config.loadFromXML(is);
				log.info("Read properties complete");
				log.debug("read doctypes prop to test: {}", config.getProperty("doctypes"));
				is.close();
			} catch (PathNotFoundException e) {
				// Caught ahead of RepositoryException, its supertype, so a missing jcr:content or
				// jcr:data is logged separately.
				log.error("PathNotFoundException while reading the config data", e.getMessage());
				e.printStackTrace();
			} catch (RepositoryException ex) {
				log.error("RepositoryException while reading the config data", ex.getMessage());
				ex.printStackTrace();
			}
		} catch (IOException ex) {
			// Also covers malformed XML, since loadFromXML reports that as
			// InvalidPropertiesFormatException, an IOException.
			log.error("Exception reading config data: {}", ex.getMessage());
			ex.printStackTrace();
		}
		return config;
	}
}
