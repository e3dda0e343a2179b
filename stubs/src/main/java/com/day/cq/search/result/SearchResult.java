// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.search.result;

import java.util.List;

/** The result of a query: the hits of the requested page and the total count. */
public interface SearchResult {

    long getTotalMatches();

    List<Hit> getHits();
}
