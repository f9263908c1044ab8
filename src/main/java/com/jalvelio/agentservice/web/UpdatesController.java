/*
 * Exposes `/updates` endpoints that queue an update install or an update check as tracked tasks,
 * and that pause or force a running install task by id. Both queue endpoints get a task id and
 * turn it into a response with `TaskUtil.createTaskResponse` and the request's
 * `UriComponentsBuilder`. The pause and force endpoints look the id up in `TaskTracker` through
 * `getActiveInstallTask` and act only on a task in the RUNNING state. In every other case they
 * return with no body and no error.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.TaskState;
import com.jalvelio.agentservice.services.UpdatesService;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.agentservice.update.CheckUpdateTask;
import com.jalvelio.agentservice.update.CheckUpdateTaskService;
import com.jalvelio.agentservice.update.UpdateInstallTask;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySessionProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping(value = "/updates")
public class UpdatesController
{
	private final TelemetrySessionProvider telemetrySessionProvider;
	private final TaskExecutor executor;
	private final TaskTracker tracker;
	private final UpdatesService updatesService;
	private final SimpleTaskBuilderFactory simpleTaskBuilderFactory;
	private final CheckUpdateTaskService checkUpdateTaskService;

	@Autowired
	public UpdatesController(TelemetrySessionProvider telemetrySessionProvider, TaskExecutor executor, TaskTracker tracker, UpdatesService updatesService, SimpleTaskBuilderFactory simpleTaskBuilderFactory, CheckUpdateTaskService checkUpdateTaskService)
	{
		this.telemetrySessionProvider = telemetrySessionProvider;
		this.executor = executor;
		this.tracker = tracker;
		this.updatesService = updatesService;
		this.simpleTaskBuilderFactory = simpleTaskBuilderFactory;
		this.checkUpdateTaskService = checkUpdateTaskService;
	}

	@RequestMapping(method = RequestMethod.POST)
	public ResponseEntity<?> queueUpdateTask(UriComponentsBuilder uriComponentsBuilder)
	{
		// Queuing the install is left to `UpdatesService`, which returns the id of the task it
		// started.
		final String taskId = updatesService.update();
		return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
	}

	@RequestMapping(value = "/check", method = RequestMethod.POST)
	public ResponseEntity<?> queueCheckUpdateTask(UriComponentsBuilder uriComponentsBuilder)
	{
		// One token goes both to `checkUpdateTaskService.createTask` and to the builder, so both
		// hold the same cancellation handle.
		final CancellationToken cancellationToken = new CancellationToken();
		final SimpleTaskBuilderFactory.Builder builder = simpleTaskBuilderFactory
			.builder(checkUpdateTaskService.createTask(cancellationToken))
			.withCancellationToken(cancellationToken);
		// The task is tied to the telemetry session current at request time, and the executor
		// returns the id used in the response.
		final CheckUpdateTask checkUpdateTask = new CheckUpdateTask(telemetrySessionProvider.get(), builder);
		final String taskId = executor.executeTask(checkUpdateTask);
		return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
	}

	/**
	 * Returns null for an id the tracker does not know and for a task in any state other than
	 * RUNNING, such as a finished one; callers treat null as "do nothing".
	 */
	private UpdateInstallTask getActiveInstallTask(String taskId)
	{
		final Task task = tracker.getTask(taskId);
		if ((task == null) || (task.getTaskState() != TaskState.RUNNING))
			return null;

		return (UpdateInstallTask) task;
	}

	@RequestMapping(value = "/{taskId}/pause", method = RequestMethod.POST)
	public void pauseUpdate(@PathVariable String taskId)
	{
		// Pausing an unknown or non-running task is silently ignored.
		UpdateInstallTask task = getActiveInstallTask(taskId);
		if (task != null)
			task.pause();
	}

	@RequestMapping(value = "/{taskId}/force", method = RequestMethod.POST)
	public void forceUpdate(@PathVariable String taskId)
	{
		// `continueUpdate` is reached only for a running task; any other id is ignored, as in
		// `pauseUpdate`.
		UpdateInstallTask task = getActiveInstallTask(taskId);
		if (task != null)
			task.continueUpdate();
	}

}
