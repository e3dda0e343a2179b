package com.adobe.fmdita.visitors;

import javax.jcr.Session;

/**
 * @param <T> the type to visit
 */
public interface GenericVisitor <T> {

    /**
     * Called once for each object being visited.
     */
    public void visit(T tobj, Session session);

    public String getJSON();

}
