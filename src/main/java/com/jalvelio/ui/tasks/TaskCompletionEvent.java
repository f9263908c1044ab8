/*
 * Carries the id of an ended task and hands itself to onTaskCompleted when processed.
 */
package com.jalvelio.ui.tasks;

/**
 * A task has ended.
 */
class TaskCompletionEvent extends AbstractTaskIdEvent {

    TaskCompletionEvent(String taskId) {
        super(taskId);
    }

    @Override
    public void process(TasksController controller) {
        controller.onTaskCompleted(this);
    }
}
