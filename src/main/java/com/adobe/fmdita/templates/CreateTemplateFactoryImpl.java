/*
 * Registers as the OSGi service for CreateTemplateFactory and picks a template creator from the
 * asset type.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.common.AssetType;
import com.adobe.fmdita.ditatopic.CreateDitaTopic;

import org.osgi.service.component.annotations.Component;

@Component(service = CreateTemplateFactory.class)
public class CreateTemplateFactoryImpl implements CreateTemplateFactory {

	@Override
	public ICreateTemplate getInstance(AssetType assetType) {
		// A null type is rejected here rather than falling through to the map creator.
		if(assetType == null) {
			throw new IllegalArgumentException("asset type can't be null");
		}
		// Only TOPIC yields a topic creator, and any other asset type yields a map creator; each
		// call builds a new instance.
		if(assetType == AssetType.TOPIC) {
			return new CreateDitaTopic();
		} else {
			return new CreateDitaMap();
		}
	}

}
