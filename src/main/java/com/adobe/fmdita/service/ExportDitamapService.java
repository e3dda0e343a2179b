package com.adobe.fmdita.service;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Answers for the results of map exports.
 */
public interface ExportDitamapService {

	/**
	 * The URI that the notification of the export task taskId leads to.
	 */
	String getNotificationRedirectionURI(String taskId, ResourceResolver resolver);
}
