/*
 * Declares a factory that gives back a template creator for an asset type.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.common.AssetType;

public interface CreateTemplateFactory {
	ICreateTemplate getInstance(AssetType assetType);
}
