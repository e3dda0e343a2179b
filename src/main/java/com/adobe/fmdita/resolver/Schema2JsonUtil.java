/*
 * Declares the lookup that turns a document's schema ids into JSON.
 */
package com.adobe.fmdita.resolver;

import javax.jcr.Node;

public interface Schema2JsonUtil {
    public String getSchemaJSON(String publicId, String systemId, Node path) throws Exception; 
}
