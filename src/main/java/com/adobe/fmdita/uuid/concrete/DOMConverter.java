/*
 * Rewrites one element's reference attributes in place using a ReferenceVisitor. href, conref and
 * conrefend are handled on any element, and data only on elements whose class contains
 * topic/object. Each value is decoded, turned into a Reference relative to the source, passed to
 * the converter and written back.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.DOMVisitor;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.net.URLDecoder;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public class DOMConverter implements DOMVisitor {

	private final ReferenceVisitor<Reference> converter;
	private final ReferenceFactory factory;


	public DOMConverter(ReferenceVisitor<Reference> converter, ReferenceFactory factory) {
		this.converter = converter;
		this.factory = factory;
	}

	/**
	 * Uses the shared ReferenceFactory singleton instead of a supplied factory.
	 */
	public DOMConverter(ReferenceVisitor<Reference> converter) {
		this.converter = converter;
		this.factory = ReferenceFactory.getInstance();
	}

	@Override
	public void visit(Element element, String source, String enc)
			throws Exception {
		String href = PathUtils.decodeIfInternal(element.getAttribute("href"), enc);
		String conref = PathUtils.decodeIfInternal(element.getAttribute("conref"),enc);
		String conrefend = PathUtils.decodeIfInternal(element.getAttribute("conrefend"), enc);
		// The class value is URL-decoded with the document encoding before the topic/object test.
		String _class = URLDecoder.decode(element.getAttribute("class"), enc);

		if (!StringUtils.isBlank(href)) {
			Reference hrefRef = factory.getReference(source, href);
			Reference c_href = hrefRef.accept(converter);
			// A null from the converter leaves the attribute as it was. Otherwise the converted
			// text is re-encoded with encodeIfInternal.
			if (c_href != null) {
				element.setAttribute("href", PathUtils.encodeIfInternal(c_href.toString(), enc));
			}
		}
		if (!StringUtils.isBlank(conref)) {
			Reference conrefRef = factory.getReference(source, conref);
			Reference c_conref = conrefRef.accept(converter);
			if (c_conref != null) {
				element.setAttribute("conref", PathUtils.encodeIfInternal(c_conref.toString(), enc));
			}
		}
		if (!StringUtils.isBlank(conrefend)) {
			Reference conrefendRef = factory.getReference(source, conrefend);
			Reference c_conrefend = conrefendRef.accept(converter);
			if (c_conrefend != null) {
				element.setAttribute("conrefend", PathUtils.encodeIfInternal(c_conrefend.toString(), enc));
			}
		}
		// data is only considered on object elements, so a data attribute on any other element is
		// never converted.
		if (!StringUtils.isBlank(_class) && _class.contains("topic/object")) {
			String data = PathUtils.decodeIfInternal(element.getAttribute("data"), enc);
			if (!StringUtils.isBlank(data)) {
				Reference dataRef = factory.getReference(source, data);
				Reference c_data = dataRef.accept(converter);
				if (c_data != null) {
					element.setAttribute("data", c_data.toString());
				}
			}
		}
	}
}
