/*
 * Exposes a POST endpoint that starts a manual analysis. It builds a task through
 * AnalysisTaskFactory, hands the task to the TaskExecutor, and answers with the response TaskUtil
 * builds from the returned task id.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.analysis.AnalysisTask;
import com.jalvelio.agentservice.analysis.AnalysisTaskFactory;
import com.jalvelio.service.analysis.AnalysisTaskInvocationType;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
public class AnalysisController
{
	private final AnalysisTaskFactory analysisTaskFactory;

	private final TaskExecutor taskExecutor;

	public AnalysisController(
			TaskExecutor taskExecutor,
			AnalysisTaskFactory analysisTaskFactory )
	{
		this.taskExecutor = taskExecutor;
		this.analysisTaskFactory = analysisTaskFactory;
	}

	/**
	 * The anonymous request parameter defaults to true when omitted, so a bare POST to /analysis
	 * creates an anonymous manual task.
	 */
	@RequestMapping( value = "/analysis", method = RequestMethod.POST )
	public ResponseEntity<?> queueAnalysisTask(
			UriComponentsBuilder uriComponentsBuilder,
			@RequestParam( value = "anonymous", defaultValue = "true" ) boolean anonymous )
	{
		AnalysisTask task = analysisTaskFactory.createTask( AnalysisTaskInvocationType.MANUAL, anonymous );
		// TaskUtil combines this id with the request's URI builder to form the response.
		String taskId = taskExecutor.executeTask( task );
		return TaskUtil.createTaskResponse( taskId, uriComponentsBuilder );
	}
}
