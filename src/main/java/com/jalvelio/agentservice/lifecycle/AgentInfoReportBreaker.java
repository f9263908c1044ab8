package com.jalvelio.agentservice.lifecycle;

import com.google.common.base.Preconditions;

import java.time.Clock;
import java.time.Duration;

/**
 * Tracks degraded state where agent info could not be reported because the service
 * does not support this feature. The state resets once the configured duration has elapsed.
 */
public class AgentInfoReportBreaker {

    private final Clock clock;
    private final Duration duration;

    /**
     * Null means not tripped; otherwise holds the clock millis of the last trip.
     */
    private Long trippedAtMillis;

    public AgentInfoReportBreaker(Clock clock, Duration duration) {
        this.clock = Preconditions.checkNotNull(clock, "clock");
        this.duration = Preconditions.checkNotNull(duration, "duration");
    }

    /**
     * Stays open for the duration after the last trip, and the first check after that clears it.
     * With one hour tripped at 0 ms, it is open up to 3,599,999 and closed at 3,600,000.
     */
    public synchronized boolean isOpen() {
        if (trippedAtMillis == null) {
            return false;
        }
        if (clock.millis() - trippedAtMillis >= duration.toMillis()) {
            trippedAtMillis = null;
            return false;
        }
        return true;
    }

    /**
     * Tripping again restarts the window from now.
     */
    public synchronized void trip() {
        trippedAtMillis = clock.millis();
    }
}
