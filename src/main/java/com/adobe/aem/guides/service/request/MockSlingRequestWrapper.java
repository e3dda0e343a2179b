package com.adobe.aem.guides.service.request;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;

/**
 * The in-memory request that an internal server request is processed with.
 */
public class MockSlingRequestWrapper extends MockSlingHttpServletRequest {

    /**
     * Resources the request reads are resolved through the given resolver.
     */
    public MockSlingRequestWrapper(ResourceResolver resourceResolver) {
        super(resourceResolver);
    }
}
