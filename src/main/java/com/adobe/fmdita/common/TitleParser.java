package com.adobe.fmdita.common;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX content handler that keeps the text of the first title element of a document.
 */
public class TitleParser extends DefaultHandler {

	private final StringBuilder title = new StringBuilder();
	private int titleDepth = 0;
	private boolean titleDone = false;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// After the first title ends, later titles and their text are ignored.
		if (titleDone) {
			return;
		}
		// Elements nested in the title (e.g. ph, b) add their text too.
		if (titleDepth > 0 || "title".equals(qName)) {
			titleDepth++;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Counts down through the nested elements; the end of the title element itself brings the
		// count to 0.
		if (titleDepth > 0) {
			titleDepth--;
			if (titleDepth == 0) {
				titleDone = true;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (titleDepth > 0) {
			title.append(ch, start, length);
		}
	}

	/**
	 * The title text with whitespace collapsed; empty when the document has no title.
	 */
	public String getTitle() {
		// Example: "  A\n  B " gives "A B".
		return title.toString().trim().replaceAll("\\s+", " ");
	}
}
