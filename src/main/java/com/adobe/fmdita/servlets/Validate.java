/*
 * Validates XML posted in "data" against the schema of the profile found for the document path in
 * "file", and returns the collected parser messages as a JSON array. First it looks up INREF
 * referrers of the document; if any exist, the stored original rendition and the posted data are
 * each parsed into an id trie. A referenced id path that is in the stored copy but gone from the
 * posted data raises an error, unless the referrer is the document itself. Every failure, that one
 * included, is written as a JSON error body with status 200. Inside this class, ValidateHandler
 * names the nested class, not the top-level one.
 */
package com.adobe.fmdita.servlets;

import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.ResponseUtils;
import com.adobe.fmdita.common.Trie;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.postprocess.adapters.ConrefAdapter;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.SaxParser;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Property;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@SlingServlet( paths = { "/bin/validatexml"}, methods=("POST"))
public class Validate extends SlingAllMethodsServlet {
	private static final long serialVersionUID = 2598426539166789515L;

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private Value[] getValueArr(Property prop) throws Exception {
		if(prop.isMultiple()) {
			return prop.getValues();
		} else {
			Value[] values = { prop.getValue() };
			return values;
		}
	}

	@Override
	protected void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws ServerException, IOException {
		try {
			Session session = request.getResourceResolver().adaptTo(Session.class);
			String document = request.getParameter("file");
			// Checked before decoding because URLDecoder.decode cannot take null.
			if (document == null) throw new Exception("Exception - missing file parameter in XHR request");
			// The path is decoded once more, so "%2Fcontent%2Fa.xml" becomes "/content/a.xml".
			document = URLDecoder.decode(document, "UTF-8");

			String data = request.getParameter("data");

			// Anything except null or "0" counts as true, so even "false" turns the option on.
			Boolean wellformed = convertToBoolean(request.getParameter("wellformed"));
			Boolean warnings = convertToBoolean(request.getParameter("warnings"));
			Boolean validate = convertToBoolean(request.getParameter("validate"));

			// Each parse gets its own parser from the profile, so handlers set on one are not
			// shared with the other.
			SaxParser parser1 = ProfileService.getProfileByPath(document, session).schema.getSaxParser();
			SaxParser parser2 = ProfileService.getProfileByPath(document, session).schema.getSaxParser();
			List<Value> conrefValues = new ArrayList<Value>();

			// idBuilder1 holds the id paths of the stored original, idBuilder2 those of the posted
			// data.
			IdBuilder idBuilder1 = new IdBuilder();
			IdBuilder idBuilder2 = new IdBuilder();


			// Only the second parse reports through this handler; no error handler is set for the
			// stored-copy parse.
			ValidateHandler handler2 = new ValidateHandler(wellformed, validate, warnings);
			// Failures in the referrer lookup or the stored-copy parse are only logged; the posted
			// data is still validated with whatever conrefValues were filled.
			try {
				// First check to see if this document is referred to.
				// INREF referrers
				List<Reference> inrefs = ReferenceManagement.getInrefs(document, session);
				ConrefAdapter adapter = new ConrefAdapter(document, session, ReferenceManagement.RefType.INREF, false);
				// adapt appends to conrefValues; the loop below reads each value as
				// "target#idpath".
				adapter.adapt(inrefs, conrefValues);
				if(conrefValues.size() > 0) {
					parser1.setContentHandler(idBuilder1);
					// The stored copy is read as a string from the jcr:data of the original
					// rendition.
					parser1.parse(new InputSource(new StringReader(session.getNode(document+"/jcr:content/renditions/original/jcr:content").getProperty("jcr:data").getString())));
				}
			} catch (Exception e) {
				logger.warn("Error: ", e);
			}
			parser2.setErrorHandler(handler2);
			// The id trie for the posted data is built only when referrers exist; otherwise this
			// parse only validates.
			if(conrefValues.size() > 0) {
				parser2.setContentHandler(idBuilder2);
			}
			parser2.parse(new InputSource(new StringReader(data)));

			// Example: value "/content/b.xml#sec1/p2" gives target "/content/b.xml" and id path
			// "sec1/p2"; if ["sec1","p2"] is in the stored trie but not the posted one, and the
			// target differs from the document, the request fails.
			for(int i = 0; i < conrefValues.size(); i++) {
				String target = MiscUtils.split(conrefValues.get(i).getString(), "#")[0];
				String conref = MiscUtils.split(conrefValues.get(i).getString(), "#")[1];
				// If this was an INREF referred element, walk the SAX callback trie and
				// verify that each element referred to by an inref still exists
				if(idBuilder1.trie.checkPartial(conref.split("/"))) {
					boolean flag = idBuilder2.trie.checkPartial(MiscUtils.split(conref, "/"));

					// A reference from the document to itself does not block removing the element.
					if(flag == false && !target.equals(document)) {
						// This message becomes the error text returned to the client.
						throw new Exception("Element with id "+conref+" is being referrred from "+target+". It can not be deleted.", null);
					}
				}
			}

			response.setContentType("application/json;charset=utf-8");
			response.setStatus(200);
			// Only the message array is returned; the valid and wellformed flags are not part of
			// the body.
			response.getWriter().write(handler2.getMessage());
		} catch (Exception e) {
			// Status stays 200 on failure, so clients must read the body to tell success from
			// error.
			DxmlApiError error = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR, e.getMessage());
			logger.warn("Error: {}", error, e);
			ResponseUtils
					.updateStatusOfResponse(response, 200, error.toString(), "application/json;charset=utf-8");
		}
	}

	private Boolean convertToBoolean(String value) {
		if(value == null || value.equals("0"))
			return false;
		else
			return true;
	}

	// Gson writes each instance as one object with fields type, line, column, message and file.
	static class SAXParseWrapper {
		String type;
		int line;
		int column;
		String message;
		String file;
		public SAXParseWrapper(String type, int line, int column, String message, String file) {
			this.type = type;
			this.line = line;
			this.column = column;
			this.message = message;
			this.file = file;
		}
	}

	// ContentHandler that records, for each element with an id attribute, the chain of ids from
	// the root down to it as a trie key. Other callbacks do nothing.
	static class IdBuilder implements ContentHandler {
		public Trie<String> trie = new Trie<String>();
		ArrayList<String> stack = new ArrayList<String>();

		public IdBuilder() {
		}

		//////////////////////////////////////////////////////////////////////
		// SAX parsing to determine conref referencing and referred targets
		//////////////////////////////////////////////////////////////////////
		
		@Override
		public void setDocumentLocator(Locator locator) {

		}

		@Override
		public void startDocument() throws SAXException {

		}

		@Override
		public void endDocument() throws SAXException {

		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {

		}

		@Override
		public void endPrefixMapping(String prefix) throws SAXException {

		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts)
				throws SAXException {
			String id = atts.getValue("id");
			try {
				if(id != null) {
					// Track the id on the element stack
					stack.add(id);
					// Record the id path of this element in the trie
					trie.insert(getStackVal(), new JSONObject().put("attribute", qName));
				} else {
					// The null placeholder keeps one stack entry per open element, so endElement
					// always removes the matching entry.
					stack.add(null);
				}
			} catch(Exception e) {
				// ignored
			}
		}

		/**
		 * Skips null placeholders, e.g. stack [topic1, null, p3] gives ["topic1", "p3"], so id
		 * paths leave out elements without ids.
		 */
		public String[] getStackVal() {
			List<String> temp = new ArrayList<String>();
			for(int i = 0; i < stack.size(); i++) {
				String val = stack.get(i);
				if(val != null) {
					temp.add(val);
				}
			}
			return temp.toArray(new String[temp.size()]);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Pairs with the add in startElement for every element, with or without an id.
			stack.remove(stack.size()-1);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

		}

		@Override
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {

		}

		@Override
		public void skippedEntity(String name) throws SAXException {

		}
	}

	// Records warnings, validation errors and fatal errors as messages, each only when its option
	// is on; error and fatalError clear the flags whether or not a message is kept.
	static class ValidateHandler implements ErrorHandler {

		private boolean validFlag = true;
		private boolean wellformedFlag = true;
		/**
		 * Unboxed in the == true checks; the servlet passes values from convertToBoolean, which
		 * never returns null.
		 */
		private Boolean wellformed = true;
		private Boolean warnings = true;
		private Boolean validate = true;
		private Gson gson = null;

		public String isValid() {
			return gson.toJson(validFlag);
		}

		public String isWellformed() {
			return gson.toJson(wellformedFlag);
		}

		public String getMessage() {
			return gson.toJson(messages);
		}

		private final List<SAXParseWrapper> messages = new ArrayList<SAXParseWrapper>();
		public void addMessage(SAXParseWrapper w) {
			messages.add(w);
		}

		public ValidateHandler(Boolean wellformed, Boolean validate, Boolean warnings) {
			gson = new Gson();
			this.wellformed = wellformed;
			this.warnings = warnings;
			this.validate = validate;
		}

		@Override
		public void warning(SAXParseException exception) {
			if(warnings == true)
				messages.add(new SAXParseWrapper("Warning", exception.getLineNumber(), exception.getColumnNumber(), exception.getMessage(), exception.getSystemId()));
		}

		@Override
		public void error(SAXParseException exception) {
			if(validate == true)
				messages.add(new SAXParseWrapper("Validation Error", exception.getLineNumber(), exception.getColumnNumber(), exception.getMessage(), exception.getSystemId()));
			// Cleared even when validate is off, so a schema error with no message still marks the
			// document invalid.
			validFlag = false;
		}

		@Override
		public void fatalError(SAXParseException exception) {
			if(wellformed == true)
				messages.add(new SAXParseWrapper("Parse Error", exception.getLineNumber(), exception.getColumnNumber(), exception.getMessage(), exception.getSystemId()));
			// A fatal error marks the document both malformed and invalid.
			wellformedFlag = false;
			validFlag = false;
		}
	}
}
