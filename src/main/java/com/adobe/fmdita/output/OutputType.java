package com.adobe.fmdita.output;

/**
 * Kinds of output a preset generates. The names are stored in the repository (fmdita-outputType,
 * output history and job trackers) and read back with valueOf.
 */
public enum OutputType {
    /**
     * Renaming a constant makes valueOf fail on names already stored.
     */
    AEMSITE, PDF, HTML5, EPUB, CUSTOM, DITA
}
