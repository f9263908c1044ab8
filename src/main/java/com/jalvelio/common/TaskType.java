package com.jalvelio.common;

/**
 * The kinds of task the agent runs; the key names the task in logs and messages.
 */
public enum TaskType {
    BACKUP("backup"),
    IMPORT("import"),
    RESTORE("restore"),
    ROLLUP("rollup"),
    SCAN("scan"),
    ARCHIVE("archive");

    private final String key;

    TaskType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
