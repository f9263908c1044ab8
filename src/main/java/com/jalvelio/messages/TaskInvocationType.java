package com.jalvelio.messages;

import com.jalvelio.common.StringResource;

import java.util.Date;

/**
 * Whether a task was started by the user or by its schedule.
 */
public enum TaskInvocationType {
    MANUAL("manual.task.0.started.on.1"),
    SCHEDULE("scheduled.task.0.started.on.1");

    private final String messageKey;

    TaskInvocationType(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /** The start message for the named task, with its start time. */
    public String getStartedMessage(StringResource strRes, String taskName, long startTimeInMillis) {
        return strRes.format(messageKey, taskName, new Date(startTimeInMillis));
    }
}
