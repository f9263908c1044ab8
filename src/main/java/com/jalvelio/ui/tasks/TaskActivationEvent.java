package com.jalvelio.ui.tasks;

/**
 * A task is queued or running.
 */
class TaskActivationEvent extends AbstractTaskIdEvent {

    TaskActivationEvent(String taskId) {
        super(taskId);
    }

    @Override
    public void process(TasksController controller) {
        controller.onTaskActivated(this);
    }
}
