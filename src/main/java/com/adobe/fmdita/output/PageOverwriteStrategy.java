package com.adobe.fmdita.output;

/**
 * What an AEM site output does with a page that already exists: keep it, delete and recreate it,
 * or keep it after recording a revision. The names are stored as fmdita-overwriteFiles.
 */
public enum PageOverwriteStrategy {
    /**
     * Renaming a constant breaks matching of fmdita-overwriteFiles values already stored.
     */
    ReuseExisting, DeleteExisting, CreateRevision
}
