package com.adobe.fmdita.uuid;

import java.io.InputStream;

/**
 * Writes new binary content to a resource; the write takes effect on commit().
 */
public interface InputStreamWriter {

    /**
     * This only stages the content; the resource keeps its old binary until commit().
     */
    void write(InputStream is) throws Exception;

    void commit() throws Exception;
}
