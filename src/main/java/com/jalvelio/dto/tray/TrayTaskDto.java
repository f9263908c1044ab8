package com.jalvelio.dto.tray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A task the tray shows: the running one or a failed backup.
 */
public class TrayTaskDto {

    public enum TaskType {
        BACKUP("BackupTask"), RESTORE("RestoreTask"), ROLLUP("LocalCopyRollupTask"), SIZE("SizeCalcTask");

        private final String className;

        TaskType(String className) {
            this.className = className;
        }

        /** The type of a running task, from its class's simple name. */
        public static TaskType fromName(String simpleName) {
            for (TaskType type : values()) {
                if (type.className.equals(simpleName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("no tray task type for " + simpleName);
        }
    }

    private final String id;
    private final TaskType type;

    @JsonCreator
    public TrayTaskDto(@JsonProperty("id") String id, @JsonProperty("type") TaskType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public TaskType getType() {
        return type;
    }
}
