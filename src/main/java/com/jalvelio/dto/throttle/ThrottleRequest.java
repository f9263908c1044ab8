/*
 * Mutable request pairing a throttle mode with a single override speed, filled either by the full
 * constructor or by the no-arg constructor and setters.
 */
package com.jalvelio.dto.throttle;

public class ThrottleRequest {
    private ThrottleMode mode;
    /**
     * A primitive, so it is 0 until set and cannot express absence, unlike the OptionalLong
     * override speed held in Throttle.
     */
    private long overrideSpeed;

    public ThrottleRequest() {
    }

    public ThrottleRequest(ThrottleMode mode, long overrideSpeed) {
        this.mode = mode;
        this.overrideSpeed = overrideSpeed;
    }

    public ThrottleMode getMode() {
        return mode;
    }

    public void setMode(ThrottleMode mode) {
        this.mode = mode;
    }

    public long getOverrideSpeed() {
        return overrideSpeed;
    }

    public void setOverrideSpeed(long overrideSpeed) {
        this.overrideSpeed = overrideSpeed;
    }

    @Override
    public String toString() {
        return "ThrottleRequest{" +
                "mode=" + mode +
                ", overrideSpeed=" + overrideSpeed +
                '}';
    }
}
