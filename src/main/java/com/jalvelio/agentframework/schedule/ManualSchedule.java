package com.jalvelio.agentframework.schedule;

import java.util.Date;

/**
 * Backups only when started by hand: never enabled, never due, and without data.
 */
public class ManualSchedule implements ScheduleI<Void> {
    @Override
    public boolean isEnabled(Void data) {
        return false;
    }

    @Override
    public void setEnabled(Void data, boolean enabled) {
        // A manual schedule has no enabled state to change.
    }

    @Override
    public Date getNextInstance(Void data, Date after) {
        return null;
    }

    @Override
    public Date getLastScheduleBefore(Void data, Date before) {
        return null;
    }

    @Override
    public Void parseUserSettings() {
        return null;
    }

    @Override
    public Void parse(String text) {
        return null;
    }

    @Override
    public String stream(Void data) {
        return "";
    }

    @Override
    public String toString() {
        return Schedule.MANUAL;
    }
}
