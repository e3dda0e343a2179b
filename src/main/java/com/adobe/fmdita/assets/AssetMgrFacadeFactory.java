/*
 * Registered as a Felix SCR component and service, it returns a new AssetManagerFacade bound to
 * the given resolver, or null when the resolver is null. Nothing is cached, so each call builds a
 * fresh facade.
 */
package com.adobe.fmdita.assets;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(AssetMgrFacadeFactory.class)
public class AssetMgrFacadeFactory {
    private static final Logger log = LoggerFactory.getLogger(AssetMgrFacadeFactory.class);
    
    
    public AssetManagerFacade getAssetMgrFacade(ResourceResolver resourceResolver) {
	    if(resourceResolver == null) {
            log.info("resourceResolver is null so returning null");
			return null;
		}
        log.info("Creating and returning a new instance of {}", AssetManagerFacade.class.getName());
        return new AssetManagerFacade(resourceResolver);
	}


}
