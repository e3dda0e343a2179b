package com.adobe.fmdita.common;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler collecting the text of inputdir, outputdir, createrev, s2tmap and props2propagate elements.
 */
public class W2dPathParser extends DefaultHandler{
	
	/**
	 * These defaults are used only for lists passed as null. Otherwise the caller's lists are
	 * filled in place.
	 */
	List<String> inputDirs = new ArrayList<String>();
	List<String> outputDirs = new ArrayList<String>();
	List<String> createRevs = new ArrayList<String>();
	List<String> s2tMaps = new ArrayList<String>();
	List<String> props2Propagate = new ArrayList<String>();

	
	String content = null;
	public W2dPathParser(List<String> _inputDirs, List<String> _outputDirs, List<String> _createRevs , List<String> _s2tMaps, List<String> _props2Propagate) {
		
		if(_inputDirs!=null)
			inputDirs =_inputDirs;
		if(_outputDirs!=null)
			outputDirs=_outputDirs;
		if(_createRevs!=null)
			createRevs=_createRevs;
		if(_s2tMaps!=null)
			s2tMaps=_s2tMaps;
		if(_props2Propagate!=null)
			props2Propagate=_props2Propagate;
	}

	//Triggered when the start of tag is found.
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		content = "";
	}

	//Triggered when the end of tag is found.
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		
		// Matching uses the lowercased qualified name, so a namespace prefix keeps an element from
		// matching.
		content = content.trim();
		switch(qName.toLowerCase()){
		case "inputdir":
			inputDirs.add(content);
			break;
		case "outputdir":
			outputDirs.add(content);
			break;
		case "createrev":
			createRevs.add(content);
			break;
		case "s2tmap":
			s2tMaps.add(content);
			break;
		case "props2propagate":
			props2Propagate.add(content);
			break;
			
		}
		
	}

	//Triggered to get the tag content
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text chunks are collected from the start of the element, so text that the parser splits
		// across several calls is kept whole. An element with no text of its own gets empty text.
		content += String.copyValueOf(ch, start, length);
	}

}
