/*
 * Loads a DTD through Xerces and turns its element declarations into a JSON array, with one object
 * per element holding its name, namespace prefix, content model string and attribute declarations.
 * getJSON parses the grammar, using the supplied catalog resolver for external entities.
 * processElements walks every element declaration in index order, and processAttributes fills in
 * each element's attribute list. Registration with property.name=dtd2json is what lets Schema2Json
 * select it.
 */
package com.adobe.fmdita.resolver;

import com.google.gson.Gson;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLDTDLoader;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.impl.dtd.XMLSimpleType;
import org.apache.xerces.util.SAXInputSource;
import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.InputSource;

/**
 * This class is responsible for converting a DTD file to
 * an equivalent JSON formated data model.
 *
 */
@Component(metatype = true, immediate = true)
@Service
@Properties({
    @Property(name = "property.name", value = "dtd2json"),
    @Property(name = "service.description", value = "Converts a DTD file to JSON."),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "Converts a DTD file to JSON.")})
public class Dtd2Json implements SchemaUtil{
    @Override
    public String getJSON(String resolvedURI, XMLCatalogResolver resolver) throws Exception {
        // Only URIs ending in dtd are accepted; a null or other URI fails before any stream is
        // opened.
        if(resolvedURI == null || !resolvedURI.endsWith("dtd")) {
            throw new Exception("Invalid resolve URI for DTD.");
        }
        Gson gson = new Gson();
        InputSource is = new InputSource(new URL(resolvedURI).openStream());
        // Setting the system id lets relative references inside the DTD resolve against the DTD's
        // own location.
        is.setSystemId(resolvedURI);
        XMLInputSource source = new SAXInputSource(is);
        XMLDTDLoader loader = new XMLDTDLoader();
        loader.setEntityResolver(resolver);
        DTDGrammar grammar = (DTDGrammar) loader.loadGrammar(source);
        HashSet<Element> elements = processElements(grammar);
        // Gson writes the HashSet as a JSON array in the set's iteration order, not in declaration
        // order.
        return gson.toJson(elements);
    }
    
    private HashSet<Element> processElements(DTDGrammar grammar) {
        XMLElementDecl elementDecl = new XMLElementDecl();
        int elementDeclIndex = 0;
        HashSet<Element> globalSet = new HashSet<Element>();
        
        // getElementDecl fills the reused decl and returns false once past the last declaration.
        // The post-increment leaves elementDeclIndex one ahead of the current declaration, which
        // is why minus one appears below and in processAttributes. For the first declaration the
        // call reads index 0 and the loop body sees 1.
        while (grammar.getElementDecl(elementDeclIndex++, elementDecl)) {
            // A colon in the local part is treated as a prefix separator, and the raw name is
            // split at its last colon. For example, a raw name m:topic whose local part is also
            // m:topic gives prefix m and local part topic. Without a colon the prefix is null.
            int lastIndex = elementDecl.name.localpart.lastIndexOf(":");
            
            if(lastIndex == -1) {
                elementDecl.name.prefix = null;
            } else {
                elementDecl.name.prefix = elementDecl.name.rawname.substring(0, lastIndex);
                elementDecl.name.localpart = elementDecl.name.rawname.substring(lastIndex + 1);
            }
            
            Element element = new Element(elementDecl.name.localpart, elementDecl.name.prefix);
            element.contentType = elementDecl.type;
            
            // ANY and EMPTY content carry no model, so particle stays empty. Otherwise the content
            // spec is rendered as text, and a null rendering is recorded as (text).
            if(elementDecl.type == XMLElementDecl.TYPE_ANY || elementDecl.type == XMLElementDecl.TYPE_EMPTY) {
                element.particle = "";
            }
            else {
                element.particle = grammar.getContentSpecAsString(elementDeclIndex - 1);
                
                if(element.particle == null) {
                    element.particle = "(text)";
                }
            }
            
            processAttributes(grammar, element, elementDeclIndex, globalSet);
            // Elements are keyed by namespace and name, so a declaration equal to one already in
            // the set is not added again.
            globalSet.add(element);
        }
        
        return globalSet;
    }
    
    private void processAttributes(DTDGrammar grammar, Element element, int elementDeclIndex, HashSet<Element> globalSet) {
        elementDeclIndex = elementDeclIndex - 1;
        
        if(elementDeclIndex == -1) {
            return;
        }

        // An element's attribute declarations form a chain: start at the first index and follow
        // the next indices until -1.
        for(int attributeDeclIndex = grammar.getFirstAttributeDeclIndex(elementDeclIndex);
                attributeDeclIndex != -1;
                attributeDeclIndex = grammar.getNextAttributeDeclIndex(attributeDeclIndex)) {
            XMLAttributeDecl attributeDecl = new XMLAttributeDecl();
            
            if(grammar.getAttributeDecl(attributeDeclIndex, attributeDecl)) {
                XMLSimpleType simpleType = attributeDecl.simpleType;
                Attribute attribute = new Attribute(attributeDecl.name.localpart,
                        simpleType.type, simpleType.defaultType, simpleType.defaultValue);
                
                // Enumeration values are copied only for enumerated attributes; for any other type
                // the field stays null.
                if(simpleType.type == XMLSimpleType.TYPE_ENUMERATION) {
                    attribute.enumeration = simpleType.enumeration;
                }
                
                element.attributes.add(attribute);
            }
        }
    }

    // Gson serializes this field by field. Nothing in this class sets type beyond the
    // constructor's -1, and contentType holds the XMLElementDecl type constant.
    static class Element {
        public String name;
        public String namespace;
        public String particle;
        public int type;
        public int contentType;
        public ArrayList<Attribute> attributes;

        Element(String name, String namespace) {
            this.name = name;
            this.contentType = -1;
            this.namespace = namespace;
            this.type = -1;
            this.particle = "";
            this.attributes = new ArrayList<Attribute>();
        }
        
        @Override
        public int hashCode() {
            // Hashes namespace:name, so a null namespace contributes the text null, as in
            // null:topic.
            String prefixedName = this.namespace + ":" + this.name;
            return prefixedName.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            Element eObj = (Element) obj;
            if(eObj.name.equals(this.name) && eObj.namespace.equals(this.namespace)) {
                return true;
            }
            return false;
        }
    }
    
    static class Attribute {
        public String name;
        public short type;
        public short defaultType;
        public String defaultValue;
        public String[] enumeration;
        
        Attribute(String name, short type, short defaultType, String defaultValue) {
            this.name = name;
            this.type = type;
            this.defaultType = defaultType;
            this.defaultValue = defaultValue;
            this.enumeration = null;
        }
    }
}
