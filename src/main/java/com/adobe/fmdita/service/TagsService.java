package com.adobe.fmdita.service;

import com.day.cq.tagging.TagManager;

import java.util.Map;

/**
 * Reads the tags of the repository.
 */
public interface TagsService {

	/**
	 * Every tag, from tag id to title.
	 */
	Map<String, String> fetchAllTags(TagManager tagManager);
}
