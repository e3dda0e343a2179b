/*
 * Wraps the Xerces XML catalog resolver so that a failed lookup never reaches the parser as an
 * error. Each lookup calls the superclass, turns a null result into an internal exception, logs
 * that message at info level and returns null. A finally block then logs the inputs and the result
 * at debug level, so failed lookups show an output of null there. Callers see null both for an
 * unresolved id and for any exception thrown inside the superclass.
 */
package com.adobe.fmdita.profiles;

import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.ls.LSInput;
import org.xml.sax.InputSource;

public class CatalogResolver extends XMLCatalogResolver {
    protected Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * catalogs are the catalog file URIs and pub is passed on as the superclass's prefer-public
     * flag; the constructor is package-private, so instances are made within this package.
     */
    CatalogResolver(String[] catalogs, boolean pub){
        super(catalogs, pub);
    }

    /**
     * Not an override: looks up both ids through resolvePublic and returns the matched URI string.
     * Example: an id with no catalog entry yields null, an info line naming both ids and a debug
     * line showing uri null.
     */
    public String resolveURI(String publicId, String systemId) {
        String uri = null;
        try {
            uri = super.resolvePublic(publicId, systemId);
            if (uri == null) {
                throw new Exception("Unable to resolve pId " + publicId +" systemId " + systemId);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            return null;
        }finally{
            log.debug(String.format("resolvePublic " +
                    "\n Input - publicId : %s , systemId : %s " +
                    "\n Output - uri : %s" , publicId, systemId, uri));
        }
        return uri;
    }

    @Override
    public InputSource	getExternalSubset(java.lang.String name, java.lang.String baseURI){
        // Unlike the other methods, a null result from the superclass is returned without an info
        // line; only an exception becomes null with a log entry.
        InputSource is = null;
        try {
            is = super.getExternalSubset(name, baseURI);
        } catch (Exception e) {
            log.info(e.getMessage());
            return null;
        }finally{
            log.debug(String.format("getExternalSubset " +
                            "\n Input - name : %s , baseURI : %s " +
                            "\n Output - InputSource : %s",
                    name, baseURI, is));
        }
        return is;
    }

    /**
     * Returning null here lets SAX fall back to its default handling of the system id.
     */
    @Override
    public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId) {
        InputSource is = null;
        try {
            is = super.resolveEntity(name, publicId, baseURI, systemId);
            if (is == null) {
                throw new Exception("Unable to resolve pId " + publicId +" systemId " + systemId);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            return null;
        }finally{
            log.debug(String.format("resolveEntity " +
                    "\n Input - name : %s , publicId : %s , baseURI : %s , systemId : %s " +
                    "\n Output - InputSource : %s" , name, publicId, baseURI, systemId, is));
        }
        return is;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        InputSource is = null;
        try {
            is = super.resolveEntity(publicId, systemId);
            if (is == null) {
                throw new Exception("Unable to resolve pId " + publicId +" systemId " + systemId);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            return null;
        }finally{
            log.debug(String.format("resolveEntity " +
                    "\n Input -  publicId : %s ,  systemId : %s " +
                    "\n Output - InputSource : %s" , publicId, systemId, is));
        }
        return is;
    }

    /**
     * DOM Level 3 resource lookup; type and namespaceURI are passed through but left out of the
     * debug line.
     */
    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        LSInput lsi = null;
        try {
            lsi = super.resolveResource(type, namespaceURI, publicId, systemId, baseURI);
            if (lsi == null) {
                throw new Exception("Unable to resolve pId " + publicId +" systemId " + systemId);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            return null;
        }finally{
            log.debug(String.format("resolveResource " +
                    "\n Input -  publicId : %s ,  systemId : %s " +
                    "\n Output - LSInput : %s" , publicId, systemId, lsi));
        }
        return lsi;
    }

    /**
     * XNIException from the superclass is caught like any other exception, so this method returns
     * null instead of throwing despite its signature.
     */
    @Override
    public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws XNIException {
        XMLInputSource xis = null;
        try {
            xis = super.resolveEntity(resourceIdentifier);
            if (xis == null) {
                throw new Exception("Unable to resolve rId " + resourceIdentifier);
            }
        } catch (Exception e) {
            log.info(e.getMessage());
            return null;
        }finally{
            log.debug(String.format("resolveEntity " +
                    "\n Input -  XMLResourceIdentifier %s " +
                    "\n Output - InputSource : %s" , resourceIdentifier, xis));
        }
        return xis;
    }
}
