package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An enumerationdef of a subject scheme: the attribute it binds (attributedef/@name) and the
 * subject whose descendants are the allowed values.
 */
public class EnumerationDef {

    private String attributeName;
    private SubjectDef subjectDef;

    public EnumerationDef(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * Reads the attribute name from the attributedef child of an enumerationdef element.
     */
    public EnumerationDef(Element enumerationDef) {
        NodeList children = enumerationDef.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element child = (Element) children.item(i);
                // Only the first attributedef child counts; later ones are ignored.
                if (Utils.hasClass(child, "subjectScheme/attributedef")) {
                    attributeName = child.getAttribute("name");
                    break;
                }
            }
        }
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setSubjectDef(SubjectDef subjectDef) {
        this.subjectDef = subjectDef;
    }

    /**
     * The subjects below the bound subject, depth first in document order; the bound subject
     * itself only groups them. Empty when no subject is bound.
     */
    public List<SubjectDef> getApplicableValues() {
        List<SubjectDef> values = new ArrayList<>();
        if (subjectDef != null) {
            // This is an identity set because SubjectDef does not override equals, so one subject
            // object shared by several parents is recognised. Seeding it with the bound subject
            // keeps that subject out of the result and stops a child that leads back to it.
            Set<SubjectDef> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            seen.add(subjectDef);
            addDescendants(subjectDef, values, seen);
        }
        return values;
    }

    /**
     * Recursion depth follows the nesting of the subjects.
     */
    private static void addDescendants(SubjectDef parent, List<SubjectDef> values, Set<SubjectDef> seen) {
        for (SubjectDef child : parent.getChildren()) {
            // a subject reached twice (through a keyref) is listed once
            if (seen.add(child)) {
                values.add(child);
                addDescendants(child, values, seen);
            }
        }
    }
}
