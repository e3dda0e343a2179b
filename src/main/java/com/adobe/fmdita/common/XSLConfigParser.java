/*
 * SAX handler that sorts the trimmed text of known elements into lists the caller supplies,
 * matching element names without regard to case. The caller passes the lists to the constructor,
 * then passes this handler to a SAX parser and reads the results from its own lists afterwards.
 */
package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XSLConfigParser extends DefaultHandler{

	List<String> inputDirs = new ArrayList<String>();
	List<String> outputDirs = new ArrayList<String>();
	List<String> XSLFolders = new ArrayList<String>();
	List<String> XSLPaths = new ArrayList<String>();
	List<String> inputExts = new ArrayList<String>();
	List<String> outputExts = new ArrayList<String>();
	List<String> createRevs = new ArrayList<String>();


	String content = null;
	/**
	 * The given lists are stored as they are, so each must be non-null if its element occurs.
	 */
	public XSLConfigParser(List<String> _inputDirs, List<String> _outputDirs,
			List<String> _folders, List<String> _paths, List<String> _inputExts,
			List<String> _outputExts, List<String> _createRevs) {
		inputDirs =_inputDirs;
		outputDirs=_outputDirs;
		XSLFolders=_folders;
		XSLPaths=_paths;
		inputExts = _inputExts;
		outputExts = _outputExts;
		createRevs=_createRevs;


	}

	//Triggered when the start of tag is found.
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		// The text is reset at every start tag, so only the text after the last nested tag counts:
		// for <xslpath>a<b/>c</xslpath> the value is "c".
		content = "";
	}

	//Triggered when the end of tag is found.
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		content = content.trim();
		// Tag names are lowercased, so "XSLPath" also matches. Input extensions match "inputexts"
		// and output extensions match "outputext"; any other tag is ignored.
		switch(qName.toLowerCase()){
		case "inputdir":
			inputDirs.add(content);
			break;
		case "outputdir":
			outputDirs.add(content);
			break;
		case "xslfolder":
			XSLFolders.add(content);
			break;
		case "xslpath":
			XSLPaths.add(content);
			break;
		case "inputexts":
			inputExts.add(content);
			break;
		case "outputext":
			outputExts.add(content);
			break;
		case "createrev":
			createRevs.add(content);
			break;


		}

	}

	//Triggered to get the tag content
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text chunks are accumulated until the element ends.
		content += String.copyValueOf(ch, start, length);
	}

}
