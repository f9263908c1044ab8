package com.jalvelio.ui.tasks;

import java.util.Objects;

/**
 * An event about one task. The service names tasks "&lt;kind&gt;-&lt;number&gt;", so the kind is
 * the id up to its last dash. Events of one class are equal when their ids are.
 */
abstract class AbstractTaskIdEvent implements TaskEvent {

    private final String taskId;

    AbstractTaskIdEvent(String taskId) {
        this.taskId = taskId;
    }

    String getTaskId() {
        return taskId;
    }

    String getTaskName() {
        int dash = taskId.lastIndexOf('-');
        return dash < 0 ? taskId : taskId.substring(0, dash);
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((AbstractTaskIdEvent) o).taskId.equals(taskId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), taskId);
    }
}
