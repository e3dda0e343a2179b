package com.adobe.fmdita.uuid;

import java.io.InputStream;

/**
 * Reads the binary content of a resource.
 */
public interface InputStreamReader {

    /**
     * Gives the stored binary; writes show only after InputStreamWriter.commit().
     */
    InputStream read() throws Exception;
}
