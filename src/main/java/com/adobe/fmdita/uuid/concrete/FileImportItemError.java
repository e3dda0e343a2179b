package com.adobe.fmdita.uuid.concrete;

/**
 * A file of an import request that could not be imported, with the reason code reported back.
 */
public class FileImportItemError {

    public final String path;
    public final String reason;

    /**
     * Both values are stored as given; neither is checked.
     */
    public FileImportItemError(String path, String reason) {
        this.path = path;
        this.reason = reason;
    }
}
