package com.adobe.fmdita.service;

import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both methods take the caller's resolver for repository access.
 */
public interface ReviewDashboard {

	/**
	 * Get tasks assigned to and completed by a reviewer
	 * @param username
	 * @param adminRR
	 * @return the review tasks
	 * @throws Exception
	 */
	public JSONArray getReviewTasks(String username, ResourceResolver adminRR) throws Exception;
	
	/**
	 * Get all users who have been an active role in review
	 * @param param
	 * @param adminRR
	 * @return the review users
	 * @throws Exception
	 */
	public JSONObject getReviewUsers(String param, ResourceResolver adminRR) throws Exception;
}
