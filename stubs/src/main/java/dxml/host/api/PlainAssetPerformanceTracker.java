// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.performance.api.AssetPerformanceTracker;

/** Asset performance stand-in: nothing is tracked, every count is 0. */
public class PlainAssetPerformanceTracker implements AssetPerformanceTracker {

    @Override
    public long getAssetImpressionCount(Asset asset) {
        return 0;
    }

    @Override
    public long getAssetClickCount(Asset asset) {
        return 0;
    }
}
