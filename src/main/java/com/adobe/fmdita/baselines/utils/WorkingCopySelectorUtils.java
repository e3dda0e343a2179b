/*
 * An OSGi service that collects working-copy references for a repository path, choosing a map or
 * topic collector by file extension. getWorkingCopyReferences checks the path, picks the collector
 * through the two factory methods and returns its references, while the map dependants lookup
 * builds its collector directly.
 */
package com.adobe.fmdita.baselines.utils;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.exception.DxmlInvalidResourceException;
import com.adobe.fmdita.exception.DxmlResourceNotFoundException;
import com.adobe.fmdita.link.custom.CustomReferences;
import com.adobe.fmdita.link.custom.MapWorkingCopyReferences;
import com.adobe.fmdita.link.custom.TopicWorkingCopyReferences;
import com.adobe.fmdita.uuid.Reference;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for working copy selection
 *
 */
@Component(
        service = WorkingCopySelectorUtils.class,
        property = {
                Constants.SERVICE_DESCRIPTION + "=DXML Working Copy Selector Utils",
                Constants.SERVICE_VENDOR + "=Adobe"
        }
)
public class WorkingCopySelectorUtils {
    private final Logger log = LoggerFactory.getLogger(WorkingCopySelectorUtils.class);

    // Each call builds a new collector bound to the given session; getWorkingCopyReferences goes
    // through this method and its topic counterpart.
    public CustomReferences getMapWorkingCopyReferences(String path, Session session) {
        return new MapWorkingCopyReferences(path, session);
    }

    /**
     * Use this to find a map's direct dependants.
     */
    public List<Reference> getMapDirectDependants(String mapPath, Session session) {
        // Builds the map collector directly instead of through getMapWorkingCopyReferences, and,
        // unlike getWorkingCopyReferences, does not check first that the node exists.
        MapWorkingCopyReferences custRef = new MapWorkingCopyReferences(mapPath, session);
        return custRef.getMapDependants();
    }

    public CustomReferences getTopicWorkingCopyReferences(String path, Session session) {
        return new TopicWorkingCopyReferences(path, session);
    }

    // Checks run in order: a path with no node throws DxmlResourceNotFoundException whatever its
    // extension, an existing map or bookmap and then a topic return their references, and any
    // other existing path throws DxmlInvalidResourceException.
    public List<Reference> getWorkingCopyReferences(String path, Session session) throws DxmlInvalidResourceException, DxmlResourceNotFoundException, RepositoryException {
        if (!session.nodeExists(path)) {
            String error = String.format("source path %s does not exist ", path);
            log.debug("Error {}", error);
            throw new DxmlResourceNotFoundException(path, "Utils", error);
        } else if (FileUtils.isDitamapOrBookmapExtension(path)) {
            log.debug("fetching references for map working copy");
            CustomReferences customReferences = getMapWorkingCopyReferences(path, session);
            // A null collector gives an empty, mutable list instead of null.
            List<Reference> references = customReferences != null ? customReferences.getReferences() : new ArrayList<>();
            return references;
        } else if (FileUtils.isDitaTopicExtension(path)) {
            log.debug("fetching references for topic working copy");
            CustomReferences customReferences = getTopicWorkingCopyReferences(path, session);
            List<Reference> references = customReferences != null ? customReferences.getReferences() : new ArrayList<>();
            return references;
        } else {
            throw new DxmlInvalidResourceException(path);
        }
    }
}
