package com.adobe.fmdita.common;

import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathVariableResolver;

/**
 * This resolves XPath variables by name, with no namespace, from values added in advance.
 */
public class XPathResolver implements XPathVariableResolver {

    private final HashMap<QName, Object> pathVariables = new HashMap<QName, Object>();

    /**
     * @param name
     *            Name of the XPath variable
     * @param value
     *            Value to substitute for the variable
     */
    public void addVariable(String name, Object value) {
        // A repeated name replaces the earlier value.
        pathVariables.put(new QName(name), value);
    }

    /**
     * @see javax.xml.xpath.XPathVariableResolver#resolveVariable(javax.xml.namespace.QName)
     */
    @Override
    public Object resolveVariable(QName variableName) {
        // An unknown variable yields null.
        return pathVariables.get(variableName);
    }
}
