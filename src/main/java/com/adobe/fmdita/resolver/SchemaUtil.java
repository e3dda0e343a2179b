/*
 * Declares the conversion of a resolved schema URI to JSON, with a catalog resolver for its
 * entities.
 */
package com.adobe.fmdita.resolver;

import org.apache.xerces.util.XMLCatalogResolver;

public interface SchemaUtil {
    public String getJSON(String resolvedURI, XMLCatalogResolver resolver) throws Exception;
}
