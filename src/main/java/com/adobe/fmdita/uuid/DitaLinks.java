package com.adobe.fmdita.uuid;

import java.util.ArrayList;
import java.util.List;

/**
 * The links of one resource: those it makes (forward) and those made to it (backward). Stored as
 * JSON by the reference caches.
 */
public class DitaLinks {

    /**
     * Both lists start empty, so a resource without links has empty lists instead of null.
     */
    public List<DitaLink> forwardRefs = new ArrayList<>();

    public List<DitaLink> backwardRefs = new ArrayList<>();
}
