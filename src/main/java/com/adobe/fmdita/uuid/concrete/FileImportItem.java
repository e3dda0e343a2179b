package com.adobe.fmdita.uuid.concrete;

import java.io.InputStream;

/**
 * A file of an import request waiting to be created: its target path, content and mime type.
 */
public class FileImportItem {

    public final String path;
    /**
     * Kept unread; whatever creates the file consumes it, and a stream can be read only once.
     */
    public final InputStream inputStream;
    public final String mimeType;
    /**
     * True when the file is created without a uuid of its own (the non-uuid route, or a node
     * imported earlier without one).
     */
    public final boolean doesNotHaveUUIDProp;

    public FileImportItem(String path, InputStream inputStream, String mimeType, boolean doesNotHaveUUIDProp) {
        this.path = path;
        this.inputStream = inputStream;
        this.mimeType = mimeType;
        this.doesNotHaveUUIDProp = doesNotHaveUUIDProp;
    }
}
