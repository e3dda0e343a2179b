package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;

import javax.jcr.Session;

/**
 * Values of the href attribute of a document's links (see ReferenceValueAdapter).
 */
public class HrefAdapter extends ReferenceValueAdapter {

    public HrefAdapter(String path, Session session, ReferenceManagement.RefType type, boolean withoutBookmark) {
        super(path, session, type, withoutBookmark);
    }

    /**
     * Null when the link has no href, so such a link adds no value.
     */
    @Override
    String getAttribute(Reference ref) {
        return ref.href;
    }
}
