package com.adobe.fmdita.dita.replace;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for the results of a Find operation. Contains the
 * hits that have been found, the total match count and an offSet for
 * further processing.
 */
public class FindResults {

    public List<FindResult> hits;
    public long totalCount;
    /**
     * Offset to pass back for the next page; null in an empty result.
     */
    public Integer nextOffset;

    public FindResults() {
        hits = new ArrayList<>();
    }
}
