// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.day.cq.dam.api.checkout;

import com.day.cq.dam.api.Asset;

/** Check-out/check-in of assets. */
public interface AssetCheckoutService {

    boolean canCheckIn(Asset asset);

    void checkIn(Asset asset);
}
