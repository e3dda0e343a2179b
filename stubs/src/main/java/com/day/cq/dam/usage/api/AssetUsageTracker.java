// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.usage.api;

import com.day.cq.dam.api.Asset;

/** Asset usage score. */
public interface AssetUsageTracker {

    long getAssetScore(Asset asset);
}
