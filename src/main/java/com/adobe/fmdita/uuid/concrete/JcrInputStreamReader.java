package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.InputStreamReader;

import java.io.InputStream;

import javax.jcr.Node;

/**
 * Reads the binary of the original rendition of an asset node, or of the frozen node of one of
 * its versions.
 */
public class JcrInputStreamReader implements InputStreamReader {

    /**
     * Relative path, so the same constant serves an asset node and a version's frozen node.
     */
    static final String ORIGINAL = "jcr:content/renditions/original/jcr:content";

    private final Node node;

    public JcrInputStreamReader(Node node) {
        this.node = node;
    }

    @Override
    public InputStream read() throws Exception {
        return node.getNode(ORIGINAL).getProperty("jcr:data").getBinary().getStream();
    }
}
