/*
 * Expands a DITA asset's XML into a tree of nt:unstructured nodes under jcr:content/elements, one
 * node per element and per non-blank text run, keeping the hierarchy. process walks a path: DITA
 * assets are parsed, folders are recursed into, and anything else is ignored. For an asset, the
 * old elements node is replaced and saved first. parser then reads the original rendition, records
 * the text before the root element and calls parse recursively, saving once at the end.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Retrieves DITA_XML element of an asset and converts them into nt:unstructured
 * nodes and preserves original hierarchy
 */
public class BreakXml {

	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Element node names are the tag name plus the child's index in the DOM. The index counts
	 * whitespace and other non-element children too, so a paragraph at index 2 in its parent
	 * becomes "p2". Each attribute is stored as "dita_" plus its name.
	 */
	private Node parse(Node parent, org.w3c.dom.Node x, Document document, boolean translate_flag,
			Session session, int counter) throws Exception {

		if (x instanceof Element) {

			Element element = (Element) x;
			String name = getNextAvailableNodeName(parent, x.getNodeName() + Integer.toString(counter));
			Node newNode = parent.addNode(Text.escapeIllegalJcrChars(name), "nt:unstructured");
			newNode.setProperty("dita_tag", x.getNodeName());
			newNode.addMixin("mix:lastModified");
			NamedNodeMap x_attr = x.getAttributes();
			if (x_attr != null) {
				for (int i = 0; i < x_attr.getLength(); i++) {
					org.w3c.dom.Node attr = x_attr.item(i);

					if (attr.getNodeName().equals("translate") && attr.getNodeValue().equals("no")) {
						// translate="no" turns off translation for this element. Because the flag
						// is passed by value, it reaches only this element's descendants and not
						// its siblings.
						translate_flag = false;
					}

					newNode.setProperty("dita_" + Text.escapeIllegalJcrChars(attr.getNodeName()), attr.getNodeValue());
				}
			}

			NodeList nodes = element.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				parse(newNode, nodes.item(i), document, translate_flag, session, i);
			}

			return newNode;

		} else if ((x instanceof org.w3c.dom.Text) && ((org.w3c.dom.Text) x).getTextContent().trim().length() > 0) {

			// Whitespace-only text, comments and other node types create nothing and return null.
			String name = getNextAvailableNodeName(parent, x.getNodeName() + Integer.toString(counter));
			Node newNode = parent.addNode(Text.escapeIllegalJcrChars(name), "nt:unstructured");
			newNode.setProperty("dita_tag", "ditatext");
			newNode.addMixin("mix:lastModified");

			// Translatable text goes into dita_text, other text into dita_text_original.
			if (translate_flag) {
				newNode.setProperty("dita_text", ((org.w3c.dom.Text) x).getTextContent());
			} else {
				newNode.setProperty("dita_text_original", ((org.w3c.dom.Text) x).getTextContent());
			}

			return newNode;
		}

		return null;
	}

	private void parser(Node damAssetNode, Node parent, String xmlData, Session session) throws Exception {

		// The parser comes from the profile matched to the asset, so parsing depends on that
		// profile's schema.
		DomParser parser = ProfileService.getProfileByPath(damAssetNode).schema.getNonValidatingParser();
		StringBuilder docType = new StringBuilder();

		Document document = parser.parse(IOUtils.toInputStream(xmlData, "UTF-8"));
		Element element = document.getDocumentElement();

		String firstElement = document.getDocumentElement().getNodeName();
		// Keeps everything before the first "<root" tag, such as the XML declaration and DOCTYPE.
		// For "<?xml ...?><!DOCTYPE topic ...><topic id="t">" the stored text runs up to "<topic".
		// With no match it stays empty.
		Pattern pattern = Pattern.compile("<" + firstElement + ".*?>", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(xmlData);
		if (matcher.find()) {
			docType.append(xmlData.substring(0, matcher.start()));
		}

		Node node = parse(parent, element, document, true, session, 0);
		node.setProperty("fmdita_doctype", docType.toString());
		// A single save commits the whole tree. If an exception comes first, the caller discards
		// the pending changes with refresh(false).
		session.save();

	}

	/*
	 * Checks if nodename exists in parent if yes return next available name for new node
	 */
	private String getNextAvailableNodeName(Node node, String name) throws RepositoryException {
		String newname = name;
		int i = 0;
		// Suffixes are appended to the base name: if "p2" is taken, the next tries are "p20",
		// "p21" and so on.
		while (node.hasNode(newname)) {
			newname = name + i;
			i++;
		}

		return newname;
	}

	public void process(String src_url, SlingRepository repository) throws Exception {
		// The service-user session lasts only for this call and is closed by try-with-resources.
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);) {
			final Session session = loggedInState.getSession();
			process(src_url, session);
		}
	}

	/**
	 * synchronized serializes processing on one instance, and recursion into folders re-enters the
	 * same lock. refresh(true) pulls in changes saved elsewhere while keeping pending ones.
	 */
	public synchronized void process(String src_url, Session session) throws Exception {

		session.refresh(true);
		Node topNode = session.getNode(src_url);

		// Both checks must hold: the extension is a listed DITA extension and the node is a
		// dam:Asset.
		if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(src_url))
				&& topNode.getProperty("jcr:primaryType").getString().equalsIgnoreCase("dam:Asset")) {

			Node contentNode = null;
			try {
				// Removing and recreating elements, then saving, means each run starts from an
				// empty tree. If this fails, pending changes are dropped and the asset is skipped.
				if (topNode.getNode("jcr:content").hasNode("elements")) {
					topNode.getNode("jcr:content").getNode("elements").remove();
				}

				contentNode = topNode.getNode("jcr:content").addNode("elements", "nt:unstructured");
				session.save();
			} catch (Exception e) {
				log.warn("Error: ", e);
				session.refresh(false);
				return;
			}

			// The original rendition's binary data is read as a string and handed to the parser.
			try {
				parser(topNode, contentNode,
						session.getNode(src_url + "/jcr:content/renditions/original/jcr:content")
								.getProperty("jcr:data").getString(),
						session);
			} catch (Exception e) {
				log.warn("Error: ", e);
				session.refresh(false);
			}

		} else {

			String primaryType = topNode.getProperty("jcr:primaryType").getString();

			// Only these three folder types are descended into; all other nodes are left alone.
			if (primaryType.equals("sling:OrderedFolder") || primaryType.equals("nt:folder")
					|| primaryType.equals("sling:Folder")) {
				NodeIterator children = topNode.getNodes();
				while (children.hasNext()) {
					Node child = children.nextNode();
					process(child.getPath(), session);
				}
			}
		}

	}
}
