package com.adobe.fmdita.common;

import javax.jcr.Session;

/**
 * The Interface NodeVisitor.
 */
@FunctionalInterface
public interface NodeVisitor
{
    
    /**
     * Visit.
     *
     * @param session
     *            the session
     * @param nodePath
     *            the node path
     * @param nodeType
     *            the node type
     */
    void visit(Session session, String nodePath, String nodeType);
}
