package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.InputStreamWriter;

import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Writes a new binary into the original rendition of an asset node. write() replaces the content
 * (pending in the session); commit() marks it as a modification of the asset by stamping
 * jcr:lastModified. Saving the session is left to the caller.
 */
public class JcrInputStreamWriter implements InputStreamWriter {

    private final Node node;

    public JcrInputStreamWriter(Node node) {
        this.node = node;
    }

    @Override
    public void write(InputStream is) throws RepositoryException {
        Node content = node.getNode(JcrInputStreamReader.ORIGINAL);
        // createBinary reads the stream; it cannot be read again afterwards.
        Binary binary = node.getSession().getValueFactory().createBinary(is);
        // Only jcr:data changes; the mime type and other rendition properties stay.
        content.setProperty("jcr:data", binary);
    }

    @Override
    public void commit() throws RepositoryException {
        // Stamped with the current time in the default time zone.
        node.getNode(JcrInputStreamReader.ORIGINAL).setProperty("jcr:lastModified", Calendar.getInstance());
    }
}
