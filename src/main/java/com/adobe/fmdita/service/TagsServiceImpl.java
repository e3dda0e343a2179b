/*
 * Builds a map from every tag id to its title path by walking each namespace depth-first. The
 * LinkedHashMap keeps that order: a namespace and all its descendants, then the next namespace.
 */
package com.adobe.fmdita.service;

import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Lists every tag of every namespace, each with its title path ("Namespace : Parent / Child").
 */
@Component
@Service(TagsService.class)
public class TagsServiceImpl implements TagsService {

	@Override
	public Map<String, String> fetchAllTags(TagManager tagManager) {
		Map<String, String> tags = new LinkedHashMap<>();
		for (Tag namespace : tagManager.getNamespaces()) {
			addTags(namespace, tags);
		}
		return tags;
	}

	/**
	 * The tag is put before its children, so a parent precedes them. A repeated id keeps its first
	 * position.
	 */
	private void addTags(Tag tag, Map<String, String> tags) {
		tags.put(tag.getTagID(), tag.getTitlePath());
		Iterator<Tag> children = tag.listChildren();
		while (children.hasNext()) {
			addTags(children.next(), tags);
		}
	}
}
