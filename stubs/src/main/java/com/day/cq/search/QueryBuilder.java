// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.search;

import javax.jcr.Session;

/** Builds queries from predicate groups. */
public interface QueryBuilder {

    Query createQuery(PredicateGroup predicates, Session session);
}
