// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.performance.api;

import com.day.cq.dam.api.Asset;

/** Asset impression and click counts. */
public interface AssetPerformanceTracker {

    long getAssetImpressionCount(Asset asset);

    long getAssetClickCount(Asset asset);
}
