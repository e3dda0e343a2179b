package com.adobe.fmdita.service;

import com.adobe.dxml.common.dto.ApiTagRequest;
import com.adobe.dxml.common.response.ApiResponse;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Creates and updates tags from an API request.
 */
public interface DoxTagService {

	/**
	 * Each request entry maps a tag id to its title. Throws DoxApiException when no tags are
	 * given.
	 */
	ApiResponse createOrUpdateTags(ResourceResolver resolver, ApiTagRequest tagRequest);
}
