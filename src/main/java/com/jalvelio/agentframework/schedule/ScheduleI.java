package com.jalvelio.agentframework.schedule;

import java.util.Date;

/**
 * One kind of schedule: reads, writes and evaluates the schedule data of type T.
 */
public interface ScheduleI<T> {
    boolean isEnabled(T data);

    void setEnabled(T data, boolean enabled);

    /** The first run after the given time, null for none. */
    Date getNextInstance(T data, Date after);

    /** The last run before the given time, null for none. */
    Date getLastScheduleBefore(T data, Date before);

    /** The schedule held in the user settings. */
    T parseUserSettings();

    /** Reads the form written by {@link #stream}. */
    T parse(String text);

    String stream(T data);
}
