package com.jalvelio.ui.tasks;

/**
 * Something the task list showed, handed to the tasks controller on the UI thread.
 */
interface TaskEvent {

    void process(TasksController controller);
}
