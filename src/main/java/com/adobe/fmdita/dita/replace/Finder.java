package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class searches DITA and XML assets for a given text, either below a path or
 * within the topics of a map.
 */
@Component(metatype = false, immediate = true)
@Service(Finder.class)
public class Finder {

    /**
     * Shared by findInPath and findInMap; the MAP type searches all of /content/dam filtered by
     * parent map.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(Finder.class);

    @Reference
    private QueryBuilder queryBuilder;

    /**
     * Depending on the FinderType this will call the appropriate findIn%S function.
     *
     *
     * @param session - {@link Session}
     * @param path          - path to the files to search for the given text
     *
     * @param findText - the text to search for
     *
     * @param offSet - offset for continuing the search
     *
     * @param  exact - boolean if the search text must be exact
     *
     * @param  finderType - type of search, can be [MAP, PATH]
     *
     * @return a {@link FindResults} containing the paths of the files that have been found
     */
    public FindResults find(Session session, String path, String findText, Integer offSet, String exact, FinderType finderType) {
        // A null finderType throws NullPointerException here instead of reaching the default
        // branch.
        switch(finderType) {
            case MAP:
                return findInMap(session, path, findText, offSet, exact);
            case PATH:
                return  findInPath(session, path, findText, offSet, exact);
            default:
                LOG.error("Find not implemented for type: {}", finderType);
                return new FindResults();
        }
    }

    /**
     * Method to find text in a given path.
     *
     *
     * @param session - {@link Session}
     * @param path          - path to the files to search for the given text
     *
     * @param findText - the text to search for
     *
     * @param offSet - offset for continuing the search
     *
     * @param  exact - boolean if the search text must be exact
     *
     * @return a {@link FindResults} containing the paths of the files that have been found
     */
    public FindResults findInPath(Session session, String path, String findText, Integer offSet, String exact) {
        // Empty text returns an empty result without querying.
        if (StringUtils.isEmpty(findText)) {
            return new FindResults();
        }

        // Exact mode quotes the text as a phrase; otherwise it is wrapped in wildcards for a
        // partial match.
        final String matchString = "true".equalsIgnoreCase(exact) ? "\"" + findText + "\"" : "*" + findText + "*";

        // offSet must not be null here or toString throws.
        Map<String, String> map = getQueryPredicates(path, matchString, offSet.toString());

        return getQueryResults(session, offSet, map);
    }

    /**
     * Method to find text in a given map.
     *
     *
     * @param session - {@link Session}
     * @param mapPath          - path of map to be searched
     *
     * @param findText - the text to search for
     *
     * @param offSet - offset for continuing the search
     *
     * @param  exact - boolean if the search text must be exact
     *
     * @return a {@link FindResults} containing the paths of the files that have been found
     */
    public FindResults findInMap(Session session, String mapPath, String findText, Integer offSet, String exact) {
        if (StringUtils.isEmpty(findText)) {
            return new FindResults();
        }

        final String matchString = "true".equalsIgnoreCase(exact) ? "\"" + findText + "\"" : "*" + findText + "*";

        Map<String, String> map = getQueryPredicates("/content/dam", matchString, offSet.toString());

        // Restricts hits to assets whose guidesParentMaps property holds the map's UUID.
        map.put("property", "jcr:content/guidesParentMaps");
        map.put("property.value", UuidUtils.getUUID(mapPath, session));

        return getQueryResults(session, offSet, map);
    }

    @VisibleForTesting
    Map<String, String> getQueryPredicates(String path, String matchString, String offset) {
        Map<String, String> map = new HashMap<>();
        map.put("path", path);
        map.put("fulltext", matchString);
        // A limit of -1 asks for all hits after the offset in one page.
        map.put("p.limit", "-1");
        map.put("p.excerpt", "true");
        map.put("p.offset", offset);
        map.put("type", "dam:Asset");
        // The two nodename predicates are ORed, so either .dita or .xml files match.
        map.put("group.p.or", "true");
        map.put("group.1_nodename", "*.dita");
        map.put("group.2_nodename", "*.xml");
        return map;
    }

    @VisibleForTesting
    FindResults getQueryResults(Session session, Integer offSet, Map<String, String> map) {
        // The query is closed even when parsing the results throws.
        try (ClosableQuery query = new ClosableQuery(queryBuilder.createQuery(createPredicateGroup(map), session))){

            SearchResult result = query.getResults();

            return parseResults(result, offSet);

        } catch (RepositoryException ex) {

            // A repository failure yields an empty result, not an error to the caller.
            LOG.warn("Error: collecting search results from the find text ", ex);
            return new FindResults();

        }
    }

    @VisibleForTesting
    PredicateGroup createPredicateGroup(Map<String, String> map) {
        return PredicateGroup.create(map);
    }


    @VisibleForTesting
    FindResults parseResults(SearchResult result, int offSet) throws RepositoryException {
        FindResults resultPaths = new FindResults();
        resultPaths.totalCount = result.getTotalMatches();
        // Example: offset 20 with 15 hits gives a next offset of 35.
        resultPaths.nextOffset = offSet + result.getHits().size();

        for (Hit hit : result.getHits()) {

            FindResult hitResult = new FindResult();
            hitResult.path = hit.getPath();
            hitResult.excerpt = hit.getExcerpt();
            resultPaths.hits.add(hitResult);

        }
        return resultPaths;
    }

    protected void bindQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    protected void unbindQueryBuilder(QueryBuilder queryBuilder) {
        // Clears the reference only when the unbound service is the one held.
        if(this.queryBuilder == queryBuilder) {
            this.queryBuilder = null;
        }
    }

}
