package com.jalvelio.ui.throttle;

import java.util.OptionalLong;

/**
 * Whether a profile fixes the transfer limit, and that limit in bytes per second. While it is on,
 * the user's schedule is not saved.
 */
class UiThrottleProfileModel {
    private final boolean on;
    private final OptionalLong limitInBytes;

    UiThrottleProfileModel(boolean on, OptionalLong limitInBytes) {
        this.on = on;
        this.limitInBytes = limitInBytes;
    }

    boolean isOn() {
        return on;
    }

    OptionalLong getLimitInBytes() {
        return limitInBytes;
    }
}
