// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.usage.api.AssetUsageTracker;

/** Asset usage stand-in: nothing is tracked, every score is 0. */
public class PlainAssetUsageTracker implements AssetUsageTracker {

    @Override
    public long getAssetScore(Asset asset) {
        return 0;
    }
}
