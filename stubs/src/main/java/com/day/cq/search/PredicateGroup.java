// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.search;

import java.util.LinkedHashMap;
import java.util.Map;

/** The predicates of a query, as the flat parameter map (e.g. path, type, fulltext, group.1_nodename, p.limit). */
public class PredicateGroup {

    private final Map<String, String> parameters;

    private PredicateGroup(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public static PredicateGroup create(Map<String, String> predicateParameterMap) {
        // Flat copy; the real create parses predicates.
        return new PredicateGroup(new LinkedHashMap<>(predicateParameterMap));
    }

    /** The parameter map the group was made from. */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
