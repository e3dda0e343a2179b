package com.adobe.fmdita.service;

import com.adobe.dxml.common.dto.ApiTagRequest;
import com.adobe.dxml.common.dto.ApiTagResponse;
import com.adobe.dxml.common.response.ApiResponse;
import com.adobe.dxml.common.status.StatusUtils;
import com.adobe.fmdita.exception.DoxApiException;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the requested tags that do not exist and sets the title of those that do, with the
 * rights of the requesting user, and saves them together.
 */
@Component
@Service(DoxTagService.class)
public class DoxTagServiceImpl implements DoxTagService {

	private final Logger log = LoggerFactory.getLogger(DoxTagServiceImpl.class);

	@Override
	public ApiResponse createOrUpdateTags(ResourceResolver resolver, ApiTagRequest tagRequest) {
		// An empty map passes this check, commits nothing and still returns 200.
		if (tagRequest == null || tagRequest.getTagsList() == null) {
			throw new DoxApiException("No tags given");
		}
		TagManager tagManager = resolver.adaptTo(TagManager.class);
		try {
			for (Map.Entry<String, String> entry : tagRequest.getTagsList().entrySet()) {
				Tag tag = tagManager.resolve(entry.getKey());
				if (tag == null) {
					log.debug("Creating tag {}", entry.getKey());
					// autoSave is false so that every created and retitled tag is saved by the
					// single commit below.
					tagManager.createTag(entry.getKey(), entry.getValue(), null, false);
				} else {
					log.debug("Updating title of tag {}", entry.getKey());
					Resource tagResource = resolver.getResource(tag.getPath());
					// For an existing tag, only its title changes.
					tagResource.adaptTo(ModifiableValueMap.class).put("jcr:title", entry.getValue());
				}
			}
			resolver.commit();
		} catch (PersistenceException e) {
			throw new DoxApiException("Unable to save tags", e);
		} catch (Exception e) {
			// Any failure other than a commit error reverts the pending changes, so no partial set
			// of tags is saved.
			resolver.revert();
			throw new DoxApiException("Unable to create or update tags: " + e.getMessage(), e);
		}
		ApiTagResponse response = new ApiTagResponse();
		response.setStatus(StatusUtils.getStatus200("Tags created or updated"));
		return response;
	}
}
