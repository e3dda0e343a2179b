package com.adobe.fmdita.service;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

/**
 * Map exports are zip files under /var/dxml/exports, named by their task id; a notification of a
 * task leads to its zip.
 */
@Component
@Service(ExportDitamapService.class)
public class ExportDitamapServiceImpl implements ExportDitamapService {

	static final String EXPORTS_PATH = "/var/dxml/exports";

	@Override
	public String getNotificationRedirectionURI(String taskId, ResourceResolver resolver) {
		// This is the repository path of the export named by the task id. The resolver is not
		// consulted.
		return EXPORTS_PATH + "/" + taskId;
	}
}
