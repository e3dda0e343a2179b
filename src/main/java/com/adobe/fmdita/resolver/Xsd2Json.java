package com.adobe.fmdita.resolver;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.impl.dtd.XMLSimpleType;
import org.apache.xerces.impl.xs.XSImplementationImpl;
import org.apache.xerces.util.XMLCatalogResolver;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSLoader;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * Converts an XSD file to the JSON data model of Dtd2Json: its global elements with their content
 * model and attributes.
 */
@Component(metatype = true, immediate = true)
@Service
@Properties({
    @Property(name = "property.name", value = "xsd2json"),
    @Property(name = "service.description", value = "Converts an XSD file to JSON."),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "Converts an XSD file to JSON.")})
public class Xsd2Json implements SchemaUtil {

    @Override
    public String getJSON(String resolvedURI, XMLCatalogResolver resolver) throws Exception {
        // Only URIs ending in lowercase "xsd" are accepted. The check is case-sensitive.
        if (resolvedURI == null || !resolvedURI.endsWith("xsd")) {
            throw new Exception("Invalid resolve URI for XSD.");
        }
        XSLoader loader = new XSImplementationImpl().createXSLoader(null);
        // Includes and imports of the schema resolve through the same catalog.
        loader.getConfig().setParameter("resource-resolver", resolver);
        XSModel model = loader.loadURI(resolvedURI);
        if (model == null) {
            throw new Exception("Unable to load XSD " + resolvedURI);
        }
        List<Dtd2Json.Element> elements = new ArrayList<Dtd2Json.Element>();
        // Only global element declarations become entries. Local elements appear only by name
        // inside the particles of their parents.
        XSNamedMap decls = model.getComponents(XSConstants.ELEMENT_DECLARATION);
        for (int i = 0; i < decls.getLength(); i++) {
            elements.add(toElement((XSElementDeclaration) decls.item(i)));
        }
        return new Gson().toJson(elements);
    }

    private Dtd2Json.Element toElement(XSElementDeclaration decl) {
        Dtd2Json.Element element = new Dtd2Json.Element(decl.getName(), decl.getNamespace());
        XSTypeDefinition type = decl.getTypeDefinition();
        // A simple-typed element has no attribute uses, so its attribute list stays empty.
        if (type.getTypeCategory() != XSTypeDefinition.COMPLEX_TYPE) {
            element.contentType = XMLElementDecl.TYPE_SIMPLE;
            element.particle = "(text)";
            return element;
        }
        XSComplexTypeDefinition complex = (XSComplexTypeDefinition) type;
        switch (complex.getContentType()) {
            // Empty content leaves the particle unset, but attributes are still collected below.
            case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                element.contentType = XMLElementDecl.TYPE_EMPTY;
                break;
            case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                element.contentType = XMLElementDecl.TYPE_SIMPLE;
                element.particle = "(text)";
                break;
            case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
                element.contentType = XMLElementDecl.TYPE_MIXED;
                element.particle = particle(complex.getParticle());
                break;
            // Element-only content falls through here.
            default:
                element.contentType = XMLElementDecl.TYPE_CHILDREN;
                element.particle = particle(complex.getParticle());
                break;
        }
        XSObjectList uses = complex.getAttributeUses();
        for (int i = 0; i < uses.getLength(); i++) {
            element.attributes.add(toAttribute((XSAttributeUse) uses.item(i)));
        }
        return element;
    }

    /** The attribute in the DTD model's terms: type and default kind as XMLSimpleType gives them. */
    private Dtd2Json.Attribute toAttribute(XSAttributeUse use) {
        XSAttributeDeclaration decl = use.getAttrDeclaration();
        XSSimpleTypeDefinition simple = decl.getTypeDefinition();
        // The order of checks matters: required wins over a fixed or default constraint. The
        // constraint value is passed through in every case.
        short defaultType = use.getRequired() ? XMLSimpleType.DEFAULT_TYPE_REQUIRED
                : use.getConstraintType() == XSConstants.VC_FIXED ? XMLSimpleType.DEFAULT_TYPE_FIXED
                : use.getConstraintType() == XSConstants.VC_DEFAULT ? XMLSimpleType.DEFAULT_TYPE_DEFAULT
                : XMLSimpleType.DEFAULT_TYPE_IMPLIED;
        String builtIn = simple.getBuiltInKind() == XSConstants.ID_DT ? "ID"
                : simple.getBuiltInKind() == XSConstants.IDREF_DT ? "IDREF"
                : simple.getBuiltInKind() == XSConstants.NMTOKEN_DT ? "NMTOKEN" : "";
        StringList enumeration = simple.getLexicalEnumeration();
        // An enumeration facet wins over the built-in kind. For example, an NMTOKEN restricted to
        // "a" and "b" becomes an enumeration. Any other built-in kind, such as NMTOKENS or IDREFS,
        // maps to CDATA.
        short type = enumeration.getLength() > 0 ? XMLSimpleType.TYPE_ENUMERATION
                : builtIn.equals("ID") ? XMLSimpleType.TYPE_ID
                : builtIn.equals("IDREF") ? XMLSimpleType.TYPE_IDREF
                : builtIn.equals("NMTOKEN") ? XMLSimpleType.TYPE_NMTOKEN : XMLSimpleType.TYPE_CDATA;
        Dtd2Json.Attribute attribute = new Dtd2Json.Attribute(decl.getName(), type, defaultType, use.getConstraintValue());
        if (type == XMLSimpleType.TYPE_ENUMERATION) {
            // The cast requires the StringList to also be a java.util.List. Otherwise it throws
            // ClassCastException.
            attribute.enumeration = ((List<?>) enumeration).toArray(new String[enumeration.getLength()]);
        }
        return attribute;
    }

    /** A content model in DTD notation, e.g. "(title,(p|ul)*)". */
    private String particle(XSParticle particle) {
        // A missing particle gives an empty content model.
        if (particle == null) {
            return "";
        }
        XSTerm term = particle.getTerm();
        String text;
        if (term.getType() == XSConstants.ELEMENT_DECLARATION) {
            // Only the local name is kept, and the namespace of the child element is dropped.
            text = term.getName();
        } else if (term.getType() == XSConstants.WILDCARD) {
            text = "ANY";
        } else {
            XSModelGroup group = (XSModelGroup) term;
            // A sequence is the fallback and joins with ",". An "all" group uses "&", which plain
            // DTD syntax does not have.
            String separator = group.getCompositor() == XSModelGroup.COMPOSITOR_CHOICE ? "|"
                    : group.getCompositor() == XSModelGroup.COMPOSITOR_ALL ? "&" : ",";
            StringBuilder sb = new StringBuilder("(");
            XSObjectList particles = group.getParticles();
            for (int i = 0; i < particles.getLength(); i++) {
                // Nested groups recurse, and each gets its own parentheses and suffix, e.g.
                // "(title,(p|ul)*)".
                sb.append(i == 0 ? "" : separator).append(particle((XSParticle) particles.item(i)));
            }
            text = sb.append(")").toString();
        }
        int min = particle.getMinOccurs();
        // Any maximum above 1 counts as repeatable, and exact counts are lost. min 0 / max 5 gives
        // "*", min 2 / max 3 gives "+", min 0 / max 1 gives "?", and min 1 / max 1 gives nothing.
        boolean unbounded = particle.getMaxOccursUnbounded() || particle.getMaxOccurs() > 1;
        return text + (unbounded ? (min == 0 ? "*" : "+") : (min == 0 ? "?" : ""));
    }
}
