package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

/**
 * A post-processing run: the context of one file and the first step of the chain to run on it.
 */
public class CORChain {

    public final CORPostProcessPOJO pojo;
    private final COR<CORPostProcessPOJO> start;

    public CORChain(CORPostProcessPOJO pojo, COR<CORPostProcessPOJO> start) {
        this.pojo = pojo;
        this.start = start;
    }

    /**
     * Runs the chain from its first step; each step passes the context on to the next.
     */
    public void execute() throws Exception {
        // Steps call each other directly, so the run is synchronous and an exception from any step
        // ends it and reaches the caller.
        start.execute(pojo);
    }
}
