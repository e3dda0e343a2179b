package com.adobe.fmdita.uuid;

import org.w3c.dom.Element;

/**
 * Visits the elements a traversal of a DITA document selects.
 */
public interface DOMVisitor {

    /**
     * @param element the selected element
     * @param source  path of the document being traversed
     * @param enc     input encoding of the document, used to decode attribute values
     */
    void visit(Element element, String source, String enc) throws Exception;
}
