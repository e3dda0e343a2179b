/*
 * Selects elements from a DOM with an XPath expression and hands each one to a DOMVisitor,
 * together with the source and the document's input encoding.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DOMVisitor;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DOMQueryTraverser {

	private final XPath xPathQuery = XPathFactory.newInstance().newXPath();
	/**
	 * By default this selects every element with href, conref or conrefend, plus object elements
	 * that have data.
	 */
	private String expression = "//*[@href or @conref or @conrefend]|//*[@data and contains(@class,'topic/object')]";

	public DOMQueryTraverser() {
	}

	public DOMQueryTraverser(String query) {
		this();
		this.expression = query;
	}

	public void traverse(Document doc, String source, DOMVisitor visitor)
			throws Exception {
		xPathQuery.reset();
		NodeList refNodes = (NodeList) xPathQuery.compile(expression).evaluate(
				doc, XPathConstants.NODESET);
		for (int index = 0; index < refNodes.getLength(); index++) {
			// The cast requires a custom expression to select only elements.
			Element element = (Element) refNodes.item(index);
			visitor.visit(element, source, doc.getInputEncoding());
		}
	}
}
