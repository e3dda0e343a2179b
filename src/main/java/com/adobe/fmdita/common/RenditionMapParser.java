package com.adobe.fmdita.common;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the rendition map file, which names per mime type the rendition to use for
 * each output type:
 * <pre>
 * &lt;renditionmap&gt;
 *   &lt;mapelement&gt;
 *     &lt;mimetype&gt;image/svg+xml&lt;/mimetype&gt;
 *     &lt;rendition output="AEMSITE"&gt;cq5dam.web.1280.1280.jpeg&lt;/rendition&gt;
 *   &lt;/mapelement&gt;
 * &lt;/renditionmap&gt;
 * </pre>
 * Fills the given map: mime type to (output type to rendition name).
 */
public class RenditionMapParser extends DefaultHandler {

	private final Map<String, HashMap<String, String>> renditionMap;

	private HashMap<String, String> outputs;
	private String mimeType;
	private String output;
	private StringBuilder text;

	public RenditionMapParser(Map<String, HashMap<String, String>> renditionMap) {
		this.renditionMap = renditionMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
			case "mapelement":
				// Each mapelement starts a fresh output map, so renditions never carry over to the
				// next one.
				outputs = new HashMap<>();
				mimeType = null;
				break;
			case "mimetype":
				text = new StringBuilder();
				break;
			case "rendition":
				// A rendition without an output attribute leaves output null and is skipped at its
				// end.
				output = attributes.getValue("output");
				text = new StringBuilder();
				break;
			default:
				break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// text is non-null only inside mimetype or rendition. SAX may split one text into several
		// calls, hence the append.
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		switch (qName) {
			case "mimetype":
				mimeType = text.toString().trim();
				text = null;
				break;
			case "rendition":
				// outputs is null outside a mapelement, so a stray rendition is dropped.
				if (outputs != null && output != null) {
					outputs.put(output, text.toString().trim());
				}
				text = null;
				break;
			case "mapelement":
				// A mapelement without a mimetype is dropped. A repeated mime type replaces the
				// earlier map.
				if (mimeType != null) {
					renditionMap.put(mimeType, outputs);
				}
				outputs = null;
				break;
			default:
				break;
		}
	}
}
