/*
 * Starts a selection report as a tracked task. The date and live-report status from the POST body
 * go to the task factory, and the resulting builder is wrapped in a SelectionReportTask with the
 * current telemetry session. The task executor then runs it. The handler answers with the
 * executor's task id and a Location pointing at /tasks/{id}, where TasksController serves status,
 * logs and result.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.tasks.adapters.SelectionReportTask;
import com.jalvelio.dto.report.ReportModel;
import com.jalvelio.service.report.selection.SelectionReportGeneratorTaskFactory;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySessionProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/report")
public class ReportController
{
	private final TaskExecutor taskExecutor;
	private final SelectionReportGeneratorTaskFactory selectionReportGeneratorService;
	private final TelemetrySessionProvider telemetrySessionProvider;
	
	@Autowired
	public ReportController(final TelemetrySessionProvider telemetrySessionProvider,final TaskExecutor taskExecutor, final SelectionReportGeneratorTaskFactory selectionReportGeneratorService)
	{
		this.telemetrySessionProvider = telemetrySessionProvider;
		this.taskExecutor = taskExecutor;
		this.selectionReportGeneratorService = selectionReportGeneratorService;
	}
	
	@RequestMapping(value = "/selection", method = RequestMethod.POST)
	public ResponseEntity<?> getSelection(UriComponentsBuilder uriComponentsBuilder, @RequestBody ReportModel reportModel)
	{
		// The factory receives the provider itself, while the task below receives provider.get(),
		// the session current when the request arrives.
		final SimpleTaskBuilderFactory.Builder task = selectionReportGeneratorService.createTask(reportModel.getDate(), reportModel.getLiveReportStatus(), telemetrySessionProvider);
		final SelectionReportTask selectionReportTask = new SelectionReportTask(telemetrySessionProvider.get(), task);
		// If the executor returns a null or empty id, TaskUtil turns it into a 503 rather than a
		// 201.
		final String taskId = taskExecutor.executeTask(selectionReportTask);
		return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
	}
}
