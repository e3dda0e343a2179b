package com.adobe.fmdita.uuid;

import java.util.ArrayList;
import java.util.List;

/**
 * The forward links of one version of a resource, with the identifier of that version.
 */
public class VersionDitaLink {

    /**
     * The identifier of the version; its name is the key in VersionDitaLinks.map.
     */
    public String id;

    public List<DitaLink> forwardRefs = new ArrayList<>();
}
