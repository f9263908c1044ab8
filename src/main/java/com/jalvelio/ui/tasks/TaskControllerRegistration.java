package com.jalvelio.ui.tasks;

/**
 * A task controller and whether its tasks wait while another task is shown.
 */
class TaskControllerRegistration {

    private final TaskController taskController;
    private final boolean suppress;

    TaskControllerRegistration(TaskController taskController, boolean suppress) {
        this.taskController = taskController;
        this.suppress = suppress;
    }

    TaskController getTaskController() {
        return taskController;
    }

    boolean isSuppress() {
        return suppress;
    }
}
