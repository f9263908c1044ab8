package com.jalvelio.messages;

/**
 * Shows a task's latest message in the system tray.
 */
public interface TrayMessenger {

    void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments);

    /** This messenger, passing on only the messages of the given level. */
    default TrayMessenger filterOnLevel(TaskLevelId onlyLevel) {
        return (level, eventId, key, arguments) -> {
            if (level == onlyLevel) {
                setMessage(level, eventId, key, arguments);
            }
        };
    }
}
