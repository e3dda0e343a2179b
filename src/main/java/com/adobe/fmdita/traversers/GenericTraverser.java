package com.adobe.fmdita.traversers;

import com.adobe.fmdita.visitors.GenericVisitor;

// Generic traverser interface that is not bound to traversing the JCR.
public interface GenericTraverser<T> {
  /**
   * Applies v to each element of type T that the implementation walks.
   */
  void traverse(GenericVisitor<T> v) throws Exception;
}
