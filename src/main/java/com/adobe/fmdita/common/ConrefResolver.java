package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.DitaDoc;

import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves a DITA conref value ("file#id/id") to the referenced DOM element.
 */
public class ConrefResolver {
	Session session;

	// The session is passed in by the caller; Session is not thread-safe
	public ConrefResolver(Session session) {
		this.session = session;
	}

	private static String conrefPathToXPath(String path) {
		// look only at the portion after '#'
		String xPath = "";
		String innerPath = path.substring(path.indexOf('#') + 1);

		// path => doc_element_id/doc_element_id/doc_element_id..
		String intermediatePaths[] = MiscUtils.split(innerPath, "/");

		// convert above step to an xPath
		// doc_element_id => //*[@id='%doc_element_id']

		for (String intermediatePath : intermediatePaths) {
			xPath += ("//*[@id='" + intermediatePath + "']");
		}

		return xPath;
	}

	public Node resolveConref(String nodeName, String value, String filePath) throws Exception {
		// filePath is either an absolute path, or a relative one
		// they can also be on this file, or on another file (which
		// is at an absolute or relative path)

		// value without '#' references no element
		if (value.indexOf("#") == -1)
			return null;

		// An empty file part ("#id") refers to filePath itself.
		String conrefFilePath = value.substring(0, value.indexOf("#"));
		if (conrefFilePath.isEmpty()) {
			conrefFilePath = filePath;
		} else {
			// see if path is absolute or not
			if (!conrefFilePath.startsWith("/"))
				conrefFilePath = PathUtils.getAbsolutePath(filePath, conrefFilePath);
		}

		DitaDoc conrefDoc = getDitaDoc(session.getNode(conrefFilePath));
		// convert value to an xpath.

		String xpath = conrefPathToXPath(value);

		// The resolved node is accepted only if it is an Element whose name equals nodeName.
		Node conrefNode = (Node) conrefDoc.query(xpath, XPathConstants.NODE);

		// if node found, make sure node name matches that given
		if (conrefNode instanceof Element && nodeName.equals(conrefNode.getNodeName()))
			return conrefNode;
		else
			return null;
	}

	/**
	 * Package-visible so the document load can be replaced.
	 */
	DitaDoc getDitaDoc(javax.jcr.Node node) throws Exception {
		return new DitaDoc(node);
	}
}
