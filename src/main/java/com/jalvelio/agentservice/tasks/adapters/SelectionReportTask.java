/*
 * Task with id 58 built on SimpleLegacyTask whose only added behaviour is cancellation: it keeps
 * the builder's cancellation token, and cancelTask forwards the cancel source to that token.
 */
package com.jalvelio.agentservice.tasks.adapters;

import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.tasks.SimpleLegacyTask;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySession;

@TaskId(value = 58,
		description = "SELECTION_REPORT_TASK")
public class SelectionReportTask extends SimpleLegacyTask {
	private final CancellationToken cancellationToken;

	public SelectionReportTask(TelemetrySession telemetrySession,
								SimpleTaskBuilderFactory.Builder taskBuilder) {
		super(telemetrySession, taskBuilder);
		this.cancellationToken = taskBuilder.getCancellationToken();
	}

	@Override
	public boolean cancelTask(CancellationSource source) {
		// Set cancellation to false until we actually have cancellation.
		transactionState = 1;

		// Work that polls the same token sees the cancel the next time it checks, not at this
		// call.
		cancellationToken.cancel(source);
		// Returns false whatever the token does with the cancel.
		return false;
	}
}
