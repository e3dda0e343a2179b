/*
 * Hands each repository path that a walk selects to a Visitor.
 */
package com.adobe.fmdita.traversers;

import com.adobe.fmdita.visitors.Visitor;

public interface Traverser {
    void traverse(Visitor v) throws Exception;
}
