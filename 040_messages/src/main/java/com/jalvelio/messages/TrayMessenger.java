package com.jalvelio.messages;

/**
 * Shows a task's latest message in the system tray.
 */
public interface TrayMessenger {

    void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments);
}
