// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.search.result;

import javax.jcr.RepositoryException;

/** One hit of a query. */
public interface Hit {

    String getPath() throws RepositoryException;

    String getExcerpt() throws RepositoryException;
}
