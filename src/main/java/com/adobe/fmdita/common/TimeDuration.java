/*
 * Timer started at construction that reports elapsed time and whether a limit has passed. The
 * limit is stored in milliseconds, and isAfter compares elapsed wall-clock time against it. check
 * throws TimeoutException with the stored message once the limit is exceeded. getDuration and
 * getMillisDuration return the time elapsed since construction, not the configured limit.
 */
package com.adobe.fmdita.common;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeDuration {

    private long duration;
    private long initTime;
    private String msg;

    public TimeDuration(long duration, TimeUnit unit) {
        this.duration = unit.toMillis(duration);
        this.initTime = System.currentTimeMillis();
        // For example, 5 and SECONDS give "Time duration of 5 SECONDS expired."
        this.msg = String.format("Time duration of %s %s expired.", Long.toString(duration), unit.toString());
    }

    public TimeDuration(long duration, TimeUnit unit, String msg) {
        this.duration = unit.toMillis(duration);
        this.initTime = System.currentTimeMillis();
        this.msg = msg;
    }

    public boolean check() throws TimeoutException {
        if (this.isAfter()) {
            throw new TimeoutException(msg);
        }
        return true;
    }

    public boolean isAfter() {
        long current = System.currentTimeMillis();
        // The comparison is strictly greater, so the limit has not yet passed at the exact limit.
        return ((current - this.initTime) > this.duration);
    }

    public Duration getDuration() {
        return Duration.ofMillis(getMillisDuration());
    }

    public long getMillisDuration() {
        return System.currentTimeMillis() - this.initTime;
    }
}
