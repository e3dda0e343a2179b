package com.adobe.fmdita.ditacore;

/**
 * A key definition of a map: the map that defines it, the @href of the defining element (a uuid
 * given as its path, see DitaDoc.getPath) and the element's XML.
 */
public class Key extends com.adobe.fmdita.common.Key {

    /**
     * href is blank for a key with no target; SimpleKeySpaceAdapter skips such keys.
     */
    public Key(String ditamap, String href, String content) {
        super(ditamap, href, content);
    }
}
