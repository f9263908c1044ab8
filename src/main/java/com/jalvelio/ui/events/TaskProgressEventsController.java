package com.jalvelio.ui.events;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows registered tasks: polls their status off the UI thread once a second and hands each
 * event to the task's callback on the UI thread. A task is dropped after its final event.
 */
public class TaskProgressEventsController<S, R> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskProgressEventsController.class);
    private static final long POLL_INTERVAL_MS = 1000;

    private final AbstractTaskProgressEventsModel<S, R> model;
    private final Map<String, TaskState<S, R>> tasks = Maps.newLinkedHashMap();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setNameFormat("task-progress-%d").build());

    public TaskProgressEventsController(AbstractTaskProgressEventsModel<S, R> model) {
        this.model = model;
        executor.scheduleWithFixedDelay(this::poll, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Follows the task until its final event; registering an id again replaces its callback.
     */
    public void register(String taskId, TaskCallback<S, R> callback) {
        synchronized (tasks) {
            tasks.put(taskId, new TaskState<>(taskId, callback));
        }
    }

    /**
     * Asks the service to cancel the task; the outcome arrives as the task's final event.
     */
    public void cancel(String taskId) {
        executor.execute(() -> model.cancel(taskId));
    }

    private void poll() {
        List<TaskState<S, R>> states;
        synchronized (tasks) {
            states = ImmutableList.copyOf(tasks.values());
        }
        for (TaskState<S, R> state : states) {
            try {
                TaskProgressEvent<S, R> event = model.getStatus(state);
                if (event.isFinal()) {
                    synchronized (tasks) {
                        tasks.remove(state.getTaskId(), state);
                    }
                }
                SwingUtilities.invokeLater(() -> event.dispatch(state.getCallback()));
            } catch (RuntimeException ex) {
                LOGGER.warn("Status query for task {} failed", state.getTaskId(), ex);
            }
        }
    }
}
