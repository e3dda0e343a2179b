/*
 * Implements COR for VersionSelector, but both execute and setNextCOR throw
 * UnsupportedOperationException whenever called.
 */
package com.adobe.fmdita.baselines;

import com.adobe.fmdita.uuid.COR;

public class BaselineFilterChain implements COR<VersionSelector> {
    @Override
    public void execute(VersionSelector t) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public COR<VersionSelector> setNextCOR(COR<VersionSelector> cor) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
