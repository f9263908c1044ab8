package com.jalvelio.service.backup;

/**
 * What started a backup: the user, the schedule, or a condition such as a missed backup at
 * start-up or a contingency plan.
 */
public enum BackupInvocationType {
    MANUAL("manual.backup.started.on.0"),
    SCHEDULE("scheduled.backup.started.on.0"),
    CONDITIONAL("conditional.backup.started.on.0");

    /**
     * Resource key of the start message for this kind of backup.
     */
    private final String messageKey;

    BackupInvocationType(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
