package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;

/**
 * One line of a task's log as a list shows it: the level's text, then the message.
 */
public class TaskLogModelEntry {
    private final StringResource strRes;
    private final TaskLogEntry entry;

    public TaskLogModelEntry(StringResource strRes, TaskLogEntry entry) {
        this.strRes = strRes;
        this.entry = entry;
    }

    public TaskLogLevel getLevel() {
        return entry.getLevel();
    }

    public String getMessage() {
        return entry.getMessage();
    }

    @Override
    public String toString() {
        return strRes.getString("ui.tasks.log.level." + entry.getLevel().name().toLowerCase()) + " " + entry.getMessage();
    }
}
