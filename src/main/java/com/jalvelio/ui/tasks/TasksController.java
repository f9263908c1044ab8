/*
 * Decides which registered TaskController is shown for task events that a background monitor
 * collects. BackgroundTaskEventService asks TasksModel for tasks off the UI thread, wraps query
 * failures as TaskListQueryErrorEvent, and passes each event to its process method with this
 * controller on the UI thread. Activations usually run one at a time. A task whose registration
 * suppresses, arriving while another is active, is parked as the single pending task and started
 * when the active set empties. A pending task whose completion arrives first is dropped.
 * Successful events clear the error controller, and query errors activate it.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.ui.UiBackgroundEventMonitor;
import com.jalvelio.ui.UiBackgroundEventMonitorFactory;
import com.jalvelio.ui.UiBackgroundEventService;
import com.jalvelio.ui.UiPreconditions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class TasksController {

	private final ErrorController errorController;
	private final UiPreconditions preconditions;

	private final UiBackgroundEventMonitor<TaskEvent> monitor;
	private final Map<String, TaskControllerRegistration> taskControllers;

	/**
	 * Holds the tasks now shown; keyed by the activation event, so duplicate detection depends on
	 * TaskActivationEvent equality.
	 */
	private Map<TaskActivationEvent, TaskController> activeTasks = Maps.newHashMap();
	/**
	 * Holds at most one waiting task; a later suppressed activation replaces an earlier one.
	 */
	private Optional<TaskActivationEvent> pendingTask = Optional.empty();

	public TasksController(TasksModel model, ErrorController errorController) {
		this(model, errorController, new UiPreconditions(), new UiBackgroundEventMonitorFactory());
	}

	TasksController(TasksModel model, ErrorController errorController, UiPreconditions preconditions,
			UiBackgroundEventMonitorFactory monitorFactory) {
		this.taskControllers = Maps.newHashMap();

		Preconditions.checkNotNull(model, "model");
		Preconditions.checkNotNull(errorController, "errorController");
		Preconditions.checkNotNull(preconditions, "preconditions");

		this.errorController = errorController;
		this.preconditions = preconditions;

		monitor = monitorFactory.create(new BackgroundTaskEventService(model, this));
	}

	public void register(String taskName, TaskController controller) {
		register(taskName, controller, true);
	}

	public void register(String taskName, TaskController controller, boolean suppress) {
		// A second registration under the same name throws IllegalStateException.
		Preconditions.checkState(!taskControllers.containsKey(taskName), "only one controller per task name allowed");
		taskControllers.put(taskName, new TaskControllerRegistration(controller, suppress));
	}

	public void start() {
		preconditions.checkUiThread();
		monitor.start();
	}

	public void stop() {
		preconditions.checkUiThread();
		monitor.stop();
	}

	public void activate(String taskId) {
		activateTask(new TaskActivationEvent(taskId));
	}

	private boolean isAlreadyActive(TaskActivationEvent event) {
		return activeTasks.containsKey(event);
	}

	void onTaskActivated(TaskActivationEvent event) {
		preconditions.checkUiThread();

		// Any activation event means the task query worked, so a shown error is cleared first.
		errorResolved();

		if (!isRegistered(event.getTaskName())) {
			return;
		}

		if (isAlreadyActive(event)) {
			return;
		}

		// Suppressed example: A is active and B's registration suppresses, so B waits here until
		// A's deactivation empties the set.
		if (ActivationResult.Suppressed == activateTask(event)) {
			pendingTask = Optional.of(event);
		}
	}

	private void errorResolved() {
		if (errorController.isActive()) {
			errorController.deactivate();
		}
	}

	void onTaskCompleted(TaskCompletionEvent event) {
		preconditions.checkUiThread();

		errorResolved();

		if (!isRegistered(event.getTaskName())) {
			return;
		}

		if (pendingTask.isPresent() && pendingTask.get().getTaskId().equals(event.getTaskId())) {
			// the pending task has completed, so it must not be activated later
			pendingTask = Optional.empty();
		}
	}

	private boolean isRegistered(String taskName) {
		return taskControllers.containsKey(taskName);
	}

	private enum ActivationResult {
		Ignored, Suppressed, Activated
	}

	private ActivationResult activateTask(TaskActivationEvent event) {
		if (activeTasks.containsKey(event)) {
			return ActivationResult.Ignored;
		}

		TaskControllerRegistration registration = taskControllers.get(event.getTaskName());
		// Only the incoming task's flag counts: a registration with suppress false starts even
		// beside other active tasks.
		if (activeTasks.isEmpty() || !registration.isSuppress()) {
			TaskController controller = registration.getTaskController();
			activeTasks.put(event, controller);

			// The controller gets a callback to run when it finishes; that removes the task and
			// may start the pending one.
			controller.activate(event.getTaskId(), () -> onTaskDeactivated(event));

			return ActivationResult.Activated;
		}

		return ActivationResult.Suppressed;
	}

	void onTaskListQueryError(TaskListQueryErrorEvent event) {
		preconditions.checkUiThread();

		// Only the first failure reaches the error controller; later ones are dropped until an
		// activation or completion clears it.
		if (!errorController.isActive()) {
			errorController.activate(event.getException());
		} // else: TODO show to user?
	}

	private void onTaskDeactivated(TaskActivationEvent event) {
		preconditions.checkUiThread();

		activeTasks.remove(event);
		// The pending task starts only when nothing is active; it is cleared before activateTask
		// so it cannot be parked again.
		if (activeTasks.isEmpty() && pendingTask.isPresent()) {
			TaskActivationEvent next = pendingTask.get();
			pendingTask = Optional.empty();
			activateTask(next);
		}
	}

	private static class BackgroundTaskEventService implements UiBackgroundEventService<TaskEvent> {

		private final TasksModel model;
		private final TasksController controller;

		private BackgroundTaskEventService(TasksModel model, TasksController controller) {
			this.model = model;
			this.controller = controller;
		}

		@Override
		public TaskEvent[] getEventsInBackground() {
			return model.getTasks();
		}

		@Override
		public TaskEvent[] createRequestFailedInBackgroundEvent(Exception ex) {
			return new TaskEvent[] { new TaskListQueryErrorEvent(ex) };
		}

		@Override
		public void delayBackground() {
			model.delay();
		}

		@Override
		public void fireEventsInForeground(List<TaskEvent> events) {
			for (TaskEvent event : events) {
				// Events are handled in list order, so an activation and completion of the same
				// task in one batch keep their sequence.
				event.process(controller);
			}
		}
	}
}
