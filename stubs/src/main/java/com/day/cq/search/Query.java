// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.search;

import com.day.cq.search.result.SearchResult;

/** A query built by the QueryBuilder. */
public interface Query {

    SearchResult getResult();
}
