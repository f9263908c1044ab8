/*
 * Mutable holder of a throttle's state: four optional speeds plus a mode. The no-arg constructor
 * starts each speed as an empty OptionalLong rather than null and leaves the mode null. The full
 * constructor stores its arguments as given. No equals or hashCode is defined, so instances
 * compare by identity.
 */
package com.jalvelio.dto.throttle;

import java.util.OptionalLong;

public class Throttle {
    /**
     * Empty means no value for this speed. Getters return null only if a setter or the full
     * constructor supplied null.
     */
    private OptionalLong profiledSpeed;
    private OptionalLong timetableSpeed;
    private OptionalLong minimumSpeed;
    private OptionalLong overrideSpeed;
    /**
     * Stays null after the no-arg constructor until setMode or the full constructor sets it.
     */
    private ThrottleMode mode;

    public Throttle() {
        this.profiledSpeed = OptionalLong.empty();
        this.timetableSpeed = OptionalLong.empty();
        this.minimumSpeed = OptionalLong.empty();
        this.overrideSpeed = OptionalLong.empty();
    }

    /**
     * No null checks are made, so passing null for a speed makes its getter return null rather
     * than an empty OptionalLong.
     */
    public Throttle(OptionalLong profiledSpeed, OptionalLong timetableSpeed, OptionalLong minimumSpeed, OptionalLong overrideSpeed, ThrottleMode mode) {
        this.profiledSpeed = profiledSpeed;
        this.timetableSpeed = timetableSpeed;
        this.minimumSpeed = minimumSpeed;
        this.overrideSpeed = overrideSpeed;
        this.mode = mode;
    }

    public OptionalLong getProfiledSpeed() {
        return profiledSpeed;
    }


    public void setProfiledSpeed(OptionalLong profiledSpeed) {
        this.profiledSpeed = profiledSpeed;
    }

    public OptionalLong getTimetableSpeed() {
        return timetableSpeed;
    }

    public void setTimetableSpeed(OptionalLong timetableSpeed) {
        this.timetableSpeed = timetableSpeed;
    }

    public OptionalLong getMinimumSpeed() {
        return minimumSpeed;
    }

    public void setMinimumSpeed(OptionalLong minimumSpeed) {
        this.minimumSpeed = minimumSpeed;
    }

    public OptionalLong getOverrideSpeed() {
        return overrideSpeed;
    }

    public void setOverrideSpeed(OptionalLong overrideSpeed) {
        this.overrideSpeed = overrideSpeed;
    }

    public ThrottleMode getMode() {
        return mode;
    }

    public void setMode(ThrottleMode mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        // OptionalLong prints itself as OptionalLong[5] for a speed of 5, and as
        // OptionalLong.empty when unset.
        return "Throttle{" +
                "profiledSpeed=" + profiledSpeed +
                ", timetableSpeed=" + timetableSpeed +
                ", minimumSpeed=" + minimumSpeed +
                ", overrideSpeed=" + overrideSpeed +
                ", mode=" + mode +
                '}';
    }
}
