package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;

import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

/**
 * Turns one attribute (href, conref or data) of the links of a document into JCR string values.
 * Outrefs are links of the document: relative values are resolved against the document path.
 * Inrefs are links into the document, whose values name the referring documents.
 */
abstract class ReferenceValueAdapter {

    private final String path;
    private final Session session;
    private final ReferenceManagement.RefType type;
    private final boolean withoutBookmark;

    /**
     * @param path            path of the document the links belong to
     * @param type            whether the links are outrefs or inrefs of the document
     * @param withoutBookmark whether the "#..." part of each value is dropped
     */
    ReferenceValueAdapter(String path, Session session, ReferenceManagement.RefType type, boolean withoutBookmark) {
        this.path = path;
        this.session = session;
        this.type = type;
        this.withoutBookmark = withoutBookmark;
    }

    /** The adapted attribute of the link, or null when the link has none. */
    abstract String getAttribute(Reference ref);

    /**
     * Appends one value per link that has the attribute. A null list adds nothing. A bookmark-only
     * value without its bookmark is the empty string.
     */
    public void adapt(List<Reference> refs, List<Value> values) throws RepositoryException {
        if (refs == null) {
            return;
        }
        ValueFactory factory = session.getValueFactory();
        for (Reference ref : refs) {
            // Null links and links without the attribute add no value.
            String value = ref == null ? null : getAttribute(ref);
            if (value == null) {
                continue;
            }
            // The bookmark is dropped before resolving, so the absolute path is that of the file
            // alone.
            if (withoutBookmark) {
                value = PathUtils.getURLWithoutBookmark(value);
            }
            // Empty values and same-file bookmarks such as "#t1/p2" stay as they are. Only outrefs
            // are resolved; inrefs already name documents.
            if (type == ReferenceManagement.RefType.OUTREF && !value.isEmpty() && !value.startsWith("#")) {
                value = PathUtils.getAbsolutePath(path, value);
            }
            // Values are appended to the caller's list in the order of refs.
            values.add(factory.createValue(value));
        }
    }
}
