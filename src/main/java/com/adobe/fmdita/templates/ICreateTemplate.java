/*
 * Contract for creating a new topic or map from a template at a target path. Each create overload
 * adds to the one before it: first a unique-UUID flag, then an overwrite flag and an asset manager
 * facade.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.assets.AssetManagerFacade;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

public interface ICreateTemplate {
	void setCreateUnique(boolean b);

	boolean create(Session session, String title, String newTemplatePath, String path, ResourceResolver resourceResolver)
			throws Exception;

	void create(Session session, String title, String newTemplatePath, String path, ResourceResolver resourceResolver,
			Boolean setCreateUniqueUUID) throws Exception;

	public void create(Session session, String title, String newTemplatePath, String path,
			ResourceResolver resourceResolver, Boolean setCreateUniqueUUID, boolean overwrite,
			AssetManagerFacade assetManagerFacade) throws Exception;
}
