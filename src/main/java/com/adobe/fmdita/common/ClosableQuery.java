package com.adobe.fmdita.common;

import com.day.cq.search.Query;
import com.day.cq.search.result.SearchResult;

/**
 * Runs a query once and holds its result for the length of a try-with-resources block.
 */
public class ClosableQuery implements AutoCloseable {

	private final Query query;
	private SearchResult result;

	public ClosableQuery(Query query) {
		this.query = query;
	}

	/**
	 * The result of the query, run on first call.
	 */
	public SearchResult getResults() {
		if (result == null) {
			// Runs the query only once; later calls return the same result until close.
			result = query.getResult();
		}
		return result;
	}

	@Override
	public void close() {
		// Only the result is dropped. The next getResults runs the query again.
		result = null;
	}
}
