package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;

import javax.jcr.Session;

/**
 * Values of the conref attribute of a document's links (see ReferenceValueAdapter).
 */
public class ConrefAdapter extends ReferenceValueAdapter {

    public ConrefAdapter(String path, Session session, ReferenceManagement.RefType type, boolean withoutBookmark) {
        super(path, session, type, withoutBookmark);
    }

    /**
     * Null when the link has no conref, so such a link adds no value.
     */
    @Override
    String getAttribute(Reference ref) {
        return ref.conref;
    }
}
