package com.adobe.fmdita.output;

import com.adobe.fmdita.jobs.JobImpl;

import java.util.UUID;

/**
 * A publish job tracked by the OutputJobManager: the job state plus the map, preset and who
 * started it, as written to and read from its tracker node.
 */
public class OutputJob extends JobImpl {
    /**
     * Held strongly, so the job stays in the manager's weak job store while the job is kept.
     */
    protected final UUID jobId;

    /** True when the job was rebuilt from a tracker node rather than started here. */
    protected boolean remote = false;

    protected String map;
    protected String mapTitle;
    protected String initiator;
    protected String cancelledBy;
    protected long startTime;
    protected Preset preset;

    public OutputJob(UUID jobId) {
        super(jobId);
        this.jobId = jobId;
        // Defaults to the time the object is built; setStartTime replaces it, for example with a
        // stored time.
        this.startTime = System.currentTimeMillis();
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public String getMapTitle() {
        return mapTitle;
    }

    public void setMapTitle(String mapTitle) {
        this.mapTitle = mapTitle;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    /**
     * There is no getter, so cancelledBy is read only through the field, by subclasses or this
     * package.
     */
    public void setCancelledBy(String cancelledBy) {
        this.cancelledBy = cancelledBy;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Preset getPreset() {
        return preset;
    }

    public void setPreset(Preset preset) {
        this.preset = preset;
    }
}
