package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.Reference;

import java.util.List;

import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;

/**
 * The files the working copy of a map (ditamap or bookmap) refers to.
 */
public class MapWorkingCopyReferences extends CustomReferences {

    public MapWorkingCopyReferences(String path, Session session) {
        super(path, session);
    }

    /**
     * Every file the map refers to.
     */
    @Override
    public List<Reference> getReferences() {
        // No filter, so every cached link counts.
        return getForwardReferences(link -> true);
    }

    /**
     * The files the map includes through its topicref-like elements (XmlGlobals.MAPDEPENDENTS_LIST:
     * topicref, mapref, chapter, ...), its direct dependants.
     */
    public List<Reference> getMapDependants() {
        return getForwardReferences(MapWorkingCopyReferences::isMapDependent);
    }

    // The element is the last token of the class attribute, e.g. "- map/topicref bookmap/chapter "
    // is a chapter.
    private static boolean isMapDependent(DitaLink link) {
        // A missing class attribute gives no tokens, so the link is not a dependant.
        String[] tokens = StringUtils.split(StringUtils.defaultString(link._class));
        if (tokens.length == 0) {
            return false;
        }
        // A last token without '/' gives the empty string, which is then looked up in the list
        // like any other name.
        String element = StringUtils.substringAfterLast(tokens[tokens.length - 1], "/");
        return XmlGlobals.MAPDEPENDENTS_LIST.contains(element);
    }
}
