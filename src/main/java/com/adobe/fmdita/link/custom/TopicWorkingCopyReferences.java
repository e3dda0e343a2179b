package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.uuid.Reference;

import java.util.List;

import javax.jcr.Session;

/**
 * The files the working copy of a topic refers to (images, xrefs, conrefs, objects...).
 */
public class TopicWorkingCopyReferences extends CustomReferences {

    public TopicWorkingCopyReferences(String path, Session session) {
        super(path, session);
    }

    /**
     * Same as a map's full list: every cached link counts, with no element filter.
     */
    @Override
    public List<Reference> getReferences() {
        return getForwardReferences(link -> true);
    }
}
