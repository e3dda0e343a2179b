package com.adobe.fmdita.dita.replace;

/**
 * POJO for the results of an individual find result.
 */
public class FindResult {
    /**
     * Not set by parseResults, so it stays null in its output.
     */
    public String lastModified;
    public String path;
    public String excerpt;
}
