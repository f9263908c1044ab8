/*
 * Pairs a task's lifecycle type with its progress value; the bound on T keeps value a
 * TaskStatusValue, so its JSON carries the subtype tag.
 */
package com.jalvelio.dto.tasks;

public class TaskStatus<T extends TaskStatusValue> {
    private TaskStatusType type;
    private T value;

    public TaskStatusType getType() {
        return type;
    }

    public void setType(TaskStatusType type) {
        this.type = type;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
