package com.jalvelio.ui.events;

/**
 * What one status query found out about a task. Final events end the following of the task.
 */
public abstract class TaskProgressEvent<S, R> {

    private final TaskState<S, R> state;

    protected TaskProgressEvent(TaskState<S, R> state) {
        this.state = state;
    }

    public TaskState<S, R> getState() {
        return state;
    }

    /**
     * Hands this event to the matching method of the callback.
     */
    abstract void dispatch(TaskCallback<S, R> callback);

    /**
     * Whether the task will report nothing further.
     */
    abstract boolean isFinal();
}
