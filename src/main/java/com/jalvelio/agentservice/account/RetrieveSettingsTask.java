/*
 * Runs a settings refresh for the account as a service task. doTask opens a task log from the
 * factory, reports start, failure or success messages on both progress objects, and keeps the
 * connector's success result. getTaskResultOnSuccess turns that result's account into a DTO,
 * including server names and ports split from host:port strings. It depends on a successful doTask
 * having set the success field.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.cloud.Account;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.RetrieveSettingsSuccess;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 33, description = "RETRIEVE_SETTINGS_TASK")
public class RetrieveSettingsTask extends AbstractServiceTask {
	/**
	 * Supplies a new log configuration for each run, and is also passed to the superclass as its
	 * log accessor.
	 */
	public interface TaskLogFactory extends AbstractServiceTask.TaskLogAccessor {
		TaskLogConfiguration create();
	}

	private final static Logger LOGGER = LoggerFactory.getLogger(RetrieveSettingsTask.class);

	private final TaskLogFactory taskLogFactory;
	private final StringResource strRes;
	private final ConnectAccountService connectAccountService;

	// contains the result on success
	private ConnectAccountService.Success success;

	// task elapsed time
	private long startTime;
	private long elapsedTime;

	public RetrieveSettingsTask(TelemetrySession telemetrySession, StringResource strRes, TaskLogFactory taskLogFactory, ConnectAccountService connectAccountService) {
		super(taskLogFactory, telemetrySession);

		this.strRes = strRes;
		this.taskLogFactory = taskLogFactory;
		this.connectAccountService = connectAccountService;
	}

	@Override
	public void doTask() {
		startTime = System.currentTimeMillis();

		// Each run gets a new log configuration from the factory, which is closed when the block
		// ends, even on exception.
		try (TaskLogConfiguration logConfiguration = taskLogFactory.create()) {
			logConfiguration.attach(startTime);

			final String introMessage = strRes.getString("retrieve.settings.started");
			LOGGER.info(introMessage);
			getTotalProgress().setMessage(introMessage);
			getCurrentProgress().setMessage(introMessage);

			final ConnectAccountService.Connector service = connectAccountService.createConnector(getTotalProgress(), getCurrentProgress(), telemetrySession);
			final ConnectAccountService.Result result = service.updateSettings();

			if (result.isError()) {
				final ConnectAccountService.Error error = result.getError();

				// keep track of the error message
				errorCode.set(error.getCode());

				// On failure the progress messages change twice: first to the connector's error
				// text, then to the generic failed text, which is the one left visible.
				getTotalProgress().setMessage(error.getMessage());
				getCurrentProgress().setMessage(error.getMessage());

				// .. and log it
				if (error.getThrowable() == null) {
					LOGGER.error(error.getMessage());
				} else {
					LOGGER.error(error.getMessage(), error.getThrowable());
				}

				// at the very end we print the failure
				final String failedMessage = strRes.format("retrieve.settings.failed");
				getTotalProgress().setMessage(failedMessage);
				getCurrentProgress().setMessage(failedMessage);
			} else {
				// wrapup
				final String completedMessage = strRes.format("retrieve.settings.succeeded");
				errorCode.set(ERROR_ALL_OK);
				getTotalProgress().setMessage(completedMessage);
				getCurrentProgress().setMessage(completedMessage);

				success = result.getSuccess();
			}
		}

		// elapsedTime is set only after the log block has closed, so it includes the time spent
		// closing.
		elapsedTime = System.currentTimeMillis() - startTime;
	}

	@Override
	protected RetrieveSettingsSuccess getTaskResultOnSuccess() {
		final RetrieveSettingsSuccess response = new RetrieveSettingsSuccess();
		response.setStarted(startTime);
		response.setDuration(elapsedTime);

		// Throws IllegalStateException if the success result carries no account.
		Preconditions.checkState(success.getAccount().isPresent(), "account must be present");
		final Account account = success.getAccount().get();

		response.setAccountName(account.getName());
		response.setAccountGuid(account.getId());
		response.setAccountHardLimit(account.getHardLimit());
		response.setAccountLimit(success.getAccountLimit());
		response.setBackupEnabled(account.isBackupEnabled());
		response.setGroupName(account.getGroup());
		response.setDisplayAdvert(account.isDisplayAdvert());
		response.setRegistered(account.isRegistered());

		// The account server must have the form host:port. For "server:443", index 0 gives the
		// name and index 1 parses to 443. A value without a colon throws
		// ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
		final String[] asAddress = success.getAccountServer().split(":");
		response.setAccountServerName(asAddress[0]);
		response.setAccountServerPort(Integer.valueOf(asAddress[1]));

		// The storage server string is split the same way, so it has the same host:port
		// requirement.
		final String[] ssAddress = account.getStorageServer().split(":");
		response.setStorageServerName(ssAddress[0]);
		response.setStorageServerPort(Integer.valueOf(ssAddress[1]));

		response.setProfile(TaskDto.toProfile(account.getProfile()));

		return response;
	}
}
