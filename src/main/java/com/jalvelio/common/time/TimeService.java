package com.jalvelio.common.time;

/**
 * The wall clock, as a service so that callers can be given another clock.
 */
public class TimeService {

    public long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
