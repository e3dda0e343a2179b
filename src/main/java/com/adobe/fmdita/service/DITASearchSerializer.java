package com.adobe.fmdita.service;

import com.adobe.fmdita.exception.DitaException;

import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.lucene.analysis.Analyzer;
import org.xml.sax.SAXException;

/**
 * Writes the searchable form of a DITA file next to it in the repository.
 */
public interface DITASearchSerializer {

	void serialize(Node xmlNode) throws RepositoryException, XPathExpressionException, ParserConfigurationException,
			SAXException, IOException, DitaException;

	/**
	 * This sets the Lucene analyzer that the searchable text is processed with.
	 */
	void setTextAnalyzer(Analyzer analyzer);

	Analyzer getTextAnalyzer();
}
