package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An immutable reference given as text, optionally resolved against the path of the document that
 * contains it.
 */
public class PathReference implements Reference {

    private static final Logger log = LoggerFactory.getLogger(PathReference.class.getName());
    private final String source;
    private final String text;

    public PathReference(String text) {
        this.source = null;
        this.text = text;
    }

    /**
     * Creates PathReference object from source path and reference
     *
     * @param source    source path
     * @param text      reference
     */

    public PathReference(String source, String text) {
        this.source = source;
        this.text = text;
    }

    /**
     * Returns the textual string representation. method should return the string representing the reference that is persisted in the dita document/dita map
     *
     * @return textual string
     */

    @Override
    public String getString() {
        if (getResourcePath() == null) {
            return null;
        }
        // For a fragment-only reference, the original text is returned unchanged, e.g. "#id".
        if (extractNonHash().isEmpty()) {
            return toString();
        }
        String hash = extractHash();
        try {
            return getResourcePath() + (hash == null ? "" : ("#" + hash));
        } catch (Exception ex) {
            log.warn("Error: Unable to run getString() on pathreference source {} str {}", source, text, ex);
            return null;
        }
    }

    @Override
    public String getSource() {
        return source;
    }

    /**
     * Returns reference string
     */

    @Override
    public String toString() {
        return text;
    }

    /**
     * Tells whether the path reference points to an external document. This call should typically return true for paths that do not point to a locally managed resource.
     */

    public boolean isExternal() {
        // Locality is decided from both the text and the source, so a relative path counts only in
        // the context of its source.
        return !PathUtils.checkIfValidAEMURI(text, source);
    }

    /**
     * Returns the resolved absolute path for the reference url
     *
     * @throws Exception if no source is set and the reference is not absolute
     */
    protected String getAbsolutePath() throws Exception {
        // Without a source, only absolute text can be resolved; the fragment is dropped.
        if ((source == null)) {
            if (!PathUtils.isAbsolutePath(text)) {
                throw new Exception("Source not set for " + text);
            }
            return extractNonHash();
        }
        return PathUtils.getAbsolutePath(source, PathUtils.getURLWithoutBookmark(text));
    }

    /**
     * Accept method of Visitor pattern.
     */

    @Override
    public <T> T accept(ReferenceVisitor<T> rv) {
        return rv.visit(this);
    }

    /**
     * Returns absolute path for local docs and returns null for external docs
     */

    @Override
    public String getResourcePath() {
        // External references have no resource path, and callers use null to skip them.
        if (isExternal()) {
            return null;
        }
        //if the reference part is empty then the reference points to the source itself
        if (StringUtils.isBlank(PathUtils.getURLWithoutBookmark(text))) {
            if (source != null) {
                return source;
            }
            log.info("Both source {} and str {} are blank", source, text);
            return null;
        }
        try {
            return getAbsolutePath();
        } catch (Exception ex) {
            log.warn("Unable to run getResourcePath() on source {} str {} msg {}", source, text, ex.getMessage());
            return null;
        }
    }

    /**
     * Extracts hash "#" fragment part of a reference
     */

    @Override
    public String extractHash() {
        String hash = PathUtils.getBookmark(text, false);//get the hash and preserve it
        return hash;
    }

    /**
     * Extracts text except hash "#" fragment part of a reference
     */

    @Override
    public String extractNonHash() {
        return PathUtils.getURLWithoutBookmark(text);
    }

    /**
     * Returns the corresponding jcr node for the reference's entity.
     */

    @Override
    public Node getNode(Session session) {
        try {
            String path = getResourcePath();
            if (path == null) {
                return null;
            }
            // The node's existence is checked first, so a missing node gives null instead of an
            // exception.
            if (!session.nodeExists(path)) {
                return null;
            }
            return session.getNode(path);
        } catch (Exception e) {
            log.warn("Unable to run getNode() on pathreference source {} str {} msg {}", source, text, e.getMessage());
            return null;
        }
    }
}
