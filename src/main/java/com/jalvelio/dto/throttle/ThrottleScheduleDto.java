package com.jalvelio.dto.throttle;

import java.util.ArrayList;
import java.util.List;

/**
 * The user bandwidth schedule: the speed limits and the weekly time slots that select them; the speed limit list is
 * mutable so that unset limits can be dropped before saving.
 */
public class ThrottleScheduleDto {
    private boolean enabled;
    private List<SpeedLimitDto> speedLimits = new ArrayList<>();
    private List<TimeSlotDto> timeSlots = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<SpeedLimitDto> getSpeedLimits() {
        return speedLimits;
    }

    public List<TimeSlotDto> getTimeSlots() {
        return timeSlots;
    }
}
