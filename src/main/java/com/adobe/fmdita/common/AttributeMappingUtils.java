/*
 * Stores and reads attribute maps, which are nodes under attributemapLocation carrying a "name"
 * property and a multi-valued "cq:tags" property. Instance methods work against the configurable
 * location: they create a node, look one up by name, or turn all of them into EnumerationDef
 * objects whose subject trees come from the tag hierarchy. The static methods take a node directly
 * and read its tags or convert it into a plain map of its name and resolved tag details. Tags that
 * TagManager cannot resolve are skipped throughout.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.EnumerationDef;
import com.adobe.fmdita.ditacore.SubjectDef;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeMappingUtils {

	protected static final Logger log = LoggerFactory.getLogger(AttributeMappingUtils.class);

	private static final String NAME_PARAM = "name";
	private static final String TAGS_PARAM = "tags";
	private static final String NAME_PROP = "name";
	private static final String TAGS_PROP = "cq:tags";
	private static final String ATTRIBUTE_NAME = "attributeName";

	private static final String TABLE_TAG_ID = "id";
	private static final String TABLE_TAGE_TITLE = "titlepath";
	/**
	 * path of the folder where attributemap nodes get created
	 */
	public String attributemapLocation = "/var/dxml/attributemap";


	public AttributeMappingUtils() {

	}

	/**
	 * Points all instance methods at a folder other than the default.
	 */
	public AttributeMappingUtils(String attributemapLocation) {
		this.attributemapLocation = attributemapLocation;
	}

	/**
	 * Retrieves the attributemap node with matching name property
	 */
	public Node getNodeByNameProperty(String name, Session session) throws RepositoryException {
		// A missing folder means no attribute maps exist, so null is returned.
		if (!session.nodeExists(attributemapLocation)) {
			return null;
		}
		Node parent = session.getNode(attributemapLocation);
		NodeIterator nodes = parent.getNodes();
		Node node;
		Node reqNode = null;
		// Linear scan that stops at the first child whose name matches. Every child must have the
		// name property, because getProperty throws when it is absent, and the argument must not
		// be null.
		while (nodes.hasNext()) {
			node = nodes.nextNode();
			String namePropVal = node.getProperty(NAME_PROP).getString();
			if (name.equals(namePropVal)) {
				reqNode = node;
				break;
			}
		}
		return reqNode;
	}

	/**
	 * Retrieves the values of TAGS_PROP property as a set of strings
	 */
	public static Set<String> getTagsOfNode(Node node) throws RepositoryException {
		Set<String> tagsSet = new HashSet<>();
		if (node.hasProperty(TAGS_PROP)) {
			Value[] tagsArray = node.getProperty(TAGS_PROP).getValues();
			for (Value tag : tagsArray) {
				tagsSet.add(tag.getString());
			}
		}
		return tagsSet;
	}

	/**
	 * Creates unique node under location
	 */
	public Node createAttributeMapNode(Session session) throws RepositoryException {
		// Creates any missing folders of the location as sling:OrderedFolder and saves them at
		// once. The new node gets a name based on "attributemap" that is unique among its
		// siblings.
		Node parent = JcrUtils.getOrCreateByPath(attributemapLocation, false, "sling:OrderedFolder", "sling:OrderedFolder", session, true);
		Node node = JcrUtil.createUniqueNode(parent,
				"attributemap", "nt:unstructured", session);
		return node;
	}

	/**
	 * Extracts Attribute Map info and converts it to map format
	 */
	public static Map<String, Object> extractAttributeMapInfo(Node node, ResourceResolver resolver, Locale locale) {
		// The result maps "name" to the string and "tags" to a set of maps, each holding "id" and
		// "titlepath" in the given locale. Any error, including a missing or empty name, is logged
		// and null is returned instead of a partial map.
		Map<String, Object> map;
		try {
			TagManager tM = resolver.adaptTo(TagManager.class);
			String name = node.hasProperty(NAME_PROP) ? node.getProperty(NAME_PROP).getString() : null;
			if (name == null || name.length() == 0) {
				throw new Exception("Invalid name property");
			}
			map = new HashMap<>();
			map.put(NAME_PARAM, name);

			// A node without tags still yields a map, with an empty tag set.
			Value[] tags = node.hasProperty(TAGS_PROP) ? node.getProperty(TAGS_PROP).getValues() : new Value[0];
			Set<Object> tagsSet = new HashSet<>();
			String tagId;
			Tag tag;			
			for (Value tagVal : tags) {
				tagId = tagVal.getString();
				tag = tM.resolve(tagId);
				// Tag IDs that no longer resolve are dropped without a log entry.
				if (tag != null) {
					Map<String, Object> tagInfo = new HashMap<>();
					tagInfo.put(TABLE_TAG_ID, tagId);
					tagInfo.put(TABLE_TAGE_TITLE, tag.getTitlePath(locale));
					tagsSet.add(tagInfo);
				}
			}
			map.put(TAGS_PARAM, tagsSet);
		} catch (Exception e) {
			log.warn("Error: in extracting attribute map info", e);
			return null;
		}
		return map;
	}

	/**
	 * Creates list of EnumerationDef  from Attribute Map folder
	 */
	public List<EnumerationDef> getEnumerationDefinitions(ResourceResolver resolver, Locale locale) {
		// Errors are logged and the list built so far is returned, so a failure part-way gives
		// fewer entries rather than an exception. A missing location gives an empty list.
		List<EnumerationDef> enumdefs = new ArrayList<>();
		try {
			Resource resource = resolver.getResource(attributemapLocation);
			if (resource != null) {
				Iterator<Resource> it = resource.listChildren();
				Resource res;
				EnumerationDef enumdef;
				SubjectDef subjectdef;
				String attributeName;
				ValueMap vm;
				TagManager tM = resolver.adaptTo(TagManager.class);
				while (it.hasNext()) {
					res = it.next();
					vm = res.getValueMap();
					// Children without a name are not attribute maps and are skipped.
					if (!vm.containsKey(NAME_PROP)) {
						continue;
					}
					attributeName = vm.get(NAME_PROP, String.class);
					enumdef = new EnumerationDef(attributeName);
					subjectdef = new SubjectDef();
					List<String> tagIds = Arrays.asList(vm.get(TAGS_PROP, new String[0]));
					Tag tag;
					for (String tagId : tagIds) {
						tag = tM.resolve(tagId);
						if (tag == null) {
							continue;
						}
						SubjectDef subjectDefFromTag = getSubjectDef(tag, locale);
						// Only the children of each tag's subtree are merged, so the mapped tag
						// itself is not a value. Mapping tag "color" with children "red" and
						// "blue" yields two values, and a tag with no children adds none.
						subjectdef.addChildren(subjectDefFromTag.getChildren());
					}
					enumdef.setSubjectDef(subjectdef);
					enumdefs.add(enumdef);
				}
			}
		} catch (Exception e) {
			log.warn("Error: in getting enumdefs from Attribute map", e);
		}
		return enumdefs;
	}

	/**
	 * Converts Tag recursively to SubjectDef
	 */
	private SubjectDef getSubjectDef(Tag tag, Locale locale) {
		// Depth-first: each tag becomes a subject titled in the given locale, with its tag ID as
		// the value, and its child tags become nested subjects.
		SubjectDef subjectdef = new SubjectDef(tag.getLocalizedTitle(locale));
		subjectdef.addValue(tag.getTagID());
		Iterator<Tag> childTags = tag.listChildren();
		while (childTags.hasNext()) {
			Tag childTag = childTags.next();
			subjectdef.addChild(getSubjectDef(childTag, locale));
		}
		return subjectdef;
	}
}
