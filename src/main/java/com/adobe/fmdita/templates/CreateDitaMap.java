package com.adobe.fmdita.templates;

import com.adobe.fmdita.ditatopic.CreateDitaTopic;
import com.adobe.fmdita.exception.UUIDExistsException;

import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * Creates a DITA map from a template; only the XPath used to locate the title differs from the
 * topic creator.
 */
public class CreateDitaMap extends CreateDitaTopic {
	// for a map, the title is the topic/title child of the map/map root element
	@Override
	protected String getTitleXPath() {
		return "/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title')]";
	}

	// delegates to the overload with the Boolean flag set to true
	@Override
	public boolean create(Session session, String title, String newTemplatePath, String path,
			ResourceResolver resourceResolver) throws ItemExistsException, RepositoryException, UUIDExistsException,
			Exception {
		// The result of the six-argument overload is void, so this always returns true once no
		// exception is thrown.
		this.create(session, title, newTemplatePath, path, resourceResolver, true);
		return true;
	}
}
