package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the post-processing chain steps: holds the next step and, as its own work, only counts
 * the step as run (pojo.stage) and hands the context on. A step does its part and then calls
 * super.execute(pojo).
 */
public abstract class CORDefaultPostProcess implements COR<CORPostProcessPOJO> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected COR<CORPostProcessPOJO> next;

    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        // A step that returns without calling super is not counted and ends the chain here.
        pojo.stage++;
        if (next != null) {
            next.execute(pojo);
        }
    }

    @Override
    public COR<CORPostProcessPOJO> setNextCOR(COR<CORPostProcessPOJO> cor) {
        this.next = cor;
        // Returns the step given, not this, so calls chain: a.setNextCOR(b).setNextCOR(c) links a,
        // then b, then c.
        return cor;
    }
}
