/*
 * Chooses the schema converter for a document. The profile found for the given node supplies a
 * catalog resolver, which maps the public and system ids to a schema URI, and the URI's suffix
 * then picks the DTD or XSD converter. OSGi injects both converters, selected by their
 * property.name registration values.
 */
package com.adobe.fmdita.resolver;

import com.adobe.fmdita.profiles.CatalogResolver;
import com.adobe.fmdita.profiles.ProfileService;

import javax.jcr.Node;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component(metatype = true, immediate = true)
@Service
@Properties({
    @Property(name = "service.description", value = "Converts a DTD or XSD to JSON"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "Converts a DTD or XSD to JSON")})
public class Schema2Json implements Schema2JsonUtil {
    @Reference(target = "(property.name=dtd2json)")
    SchemaUtil dtdSchemaUtil;
    
    @Reference(target = "(property.name=xsd2json)")
    SchemaUtil xsdSchemaUtil;

    @Override
    public String getSchemaJSON(String publicId, String systemId, Node path) throws Exception {
        CatalogResolver catalogResolver = (CatalogResolver) ProfileService.getProfileByPath(path).schema.getResolver();
        String resolvedUri = catalogResolver.resolveURI(publicId, systemId);
        // An id pair that cannot be resolved is an error, while a resolved URI ending in neither
        // dtd nor xsd returns null.
        if(resolvedUri == null) {
            throw new Exception("Unable to resolve Uri");
        }
        if(resolvedUri.endsWith("dtd")) {
            return dtdSchemaUtil.getJSON(resolvedUri, catalogResolver);
        } else if(resolvedUri.endsWith("xsd")) {
            return xsdSchemaUtil.getJSON(resolvedUri, catalogResolver);
        }
        return null;
    }

    protected void bindDtdSchemaUtil(SchemaUtil dtdSchemaUtil) {
        this.dtdSchemaUtil = dtdSchemaUtil;
    }

    protected void unbindDtdSchemaUtil(SchemaUtil dtdSchemaUtil) {
        // Clearing only on a matching instance keeps a replacement converter that is already
        // bound.
        if (this.dtdSchemaUtil == dtdSchemaUtil) {
            this.dtdSchemaUtil = null;
        }
    }

    protected void bindXsdSchemaUtil(SchemaUtil xsdSchemaUtil) {
        this.xsdSchemaUtil = xsdSchemaUtil;
    }

    protected void unbindXsdSchemaUtil(SchemaUtil xsdSchemaUtil) {
        if (this.xsdSchemaUtil == xsdSchemaUtil) {
            this.xsdSchemaUtil = null;
        }
    }
}
