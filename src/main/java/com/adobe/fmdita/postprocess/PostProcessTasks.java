package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.uuid.UuidUtils;

import java.time.ZonedDateTime;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

/**
 * Bookkeeping done after a file is post-processed.
 */
public class PostProcessTasks {

    private static final String MAPS_UPDATED_AT = "guidesMapUpdatedAt";

    /**
     * Records on every map that uses the file (its guidesParentMaps, map uuids), and on the file
     * itself when it is a map, that the map's content was updated at the given time. Changes are
     * left for the caller to save.
     */
    public void setMapsUpdated(String path, Session session, ZonedDateTime updatedAt) throws RepositoryException {
        Node content = session.getNode(path).getNode("jcr:content");
        // A linked set, so a map listed twice, or the file itself also listed as a parent, is
        // updated once, in the order found.
        Set<String> maps = new LinkedHashSet<>();
        if (FileUtils.isDitaMapExtension(path)) {
            maps.add(path);
        }
        if (content.hasProperty("guidesParentMaps")) {
            for (Value value : content.getProperty("guidesParentMaps").getValues()) {
                String mapPath = UuidUtils.getPathFromUUID(value.getString(), session);
                // Uuids that no longer resolve to a path are skipped.
                if (mapPath != null) {
                    maps.add(mapPath);
                }
            }
        }
        // One timestamp, in the zone of updatedAt, is shared by all maps.
        GregorianCalendar time = GregorianCalendar.from(updatedAt);
        for (String mapPath : maps) {
            String mapContent = mapPath + "/jcr:content";
            // Maps without jcr:content are skipped rather than failing the whole update.
            if (session.nodeExists(mapContent)) {
                session.getNode(mapContent).setProperty(MAPS_UPDATED_AT, time);
            }
        }
    }
}
