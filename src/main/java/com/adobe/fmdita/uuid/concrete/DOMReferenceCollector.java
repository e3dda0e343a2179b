/*
 * Turns each visited element into a DitaLink holding its scope, its class and whichever reference
 * attributes are non-blank, and keeps the links in visit order.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class DOMReferenceCollector implements DOMVisitor {

	/**
	 * Returns the internal list itself, so it keeps growing if visit is called again.
	 */
	public List<DitaLink> getRefs() { return refs; }

	private final List<DitaLink> refs = new ArrayList<>();

	@Override
	public void visit(Element element, String source, String enc)
			throws Exception {
		String href = PathUtils.decodeIfInternal(element.getAttribute("href"), enc);
		String conref = PathUtils.decodeIfInternal(element.getAttribute("conref"),
				enc);
		String conrefend = PathUtils.decodeIfInternal(element.getAttribute("conrefend"), enc);
		// keyref and conkeyref stay plain strings decoded with URLDecoder. href-style values
		// become References built against the source.
		String keyref = URLDecoder.decode(element.getAttribute("keyref"), enc);
		String conkeyref = URLDecoder.decode(element.getAttribute("conkeyref"), enc);

		String scope = element.getAttribute("scope");

		DitaLink link = new DitaLink();
		link.setScope(scope);
		link._class = URLDecoder.decode(element.getAttribute("class"), enc);
		if (!StringUtils.isBlank(href)) {
			link.href = ReferenceFactory.getInstance().getReference(source, href);
		}
		if (!StringUtils.isBlank(conref)) {
			link.conref = ReferenceFactory.getInstance().getReference(source, conref);
		}
		if (!StringUtils.isBlank(conrefend)) {
			link.conrefend = ReferenceFactory.getInstance().getReference(source, conrefend);
		}
		if (!StringUtils.isBlank(keyref)) {
			link.keyref = keyref;
		}
		if (!StringUtils.isBlank(conkeyref)) {
			link.conkeyref = conkeyref;
		}
		// data is read only when the class contains topic/object, which matches the object filter
		// in CORTopicMetadata.
		if (!StringUtils.isBlank(link._class) && link._class.contains("topic/object")) {
			String data = URLDecoder.decode(element.getAttribute("data"), enc);
			if (!StringUtils.isBlank(data)) {
				link.data = ReferenceFactory.getInstance().getReference(source, data);
			}
		}
		// Every visited element is added, even if none of its reference fields were set.
		refs.add(link);

	}
}
