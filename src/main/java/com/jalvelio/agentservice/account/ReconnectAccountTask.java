/*
 * Runs one reconnect of the account as a service task. doTask connects through a connector built
 * on the task's progress objects. On failure it records an error code and message; on success it
 * restores workspace settings and keeps the success result. It also measures elapsed time.
 * getTaskResultOnSuccess then builds the result DTO from the stored start time, duration and
 * success, so it depends on doTask having finished without error first.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.account.settings.RestoreWorkspaceService;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.ReconnectAccountSuccess;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 40, description = "RECONNECT_ACCOUNT_KEY_TASK")
public class ReconnectAccountTask extends AbstractServiceTask {
	private final static Logger LOGGER = LoggerFactory.getLogger(ReconnectAccountTask.class);

	private final StringResource strRes;
	private final AccountDetails accountDetails;
	private final ConnectAccountService connectAccountService;
	private final TaskLogConfiguration taskLogConfiguration;
	private final ConnectAccountProxyModelSetter connectAccountProxyModelSetter;
	private final RestoreWorkspaceService restoreWorkspaceService;

	/**
	 * Assigned only in the success branch of doTask; getTaskResultOnSuccess reads its account id,
	 * registration flag and limit.
	 */
	private ConnectAccountService.Success success;

	// task elapsed time
	private long startTime;
	private long elapsedTime;

	public ReconnectAccountTask(TelemetrySession telemetrySession, StringResource strRes, TaskLogConfiguration taskLogConfiguration, AccountDetails accountDetails, ConnectAccountProxyModelSetter connectAccountProxyModelSetter, ConnectAccountService connectAccountService, RestoreWorkspaceService restoreWorkspaceService) {
		super(taskLogConfiguration::getMemoryLog, telemetrySession);

		this.strRes = Preconditions.checkNotNull(strRes, "strRes");
		this.taskLogConfiguration = Preconditions.checkNotNull(taskLogConfiguration, "taskLogConfiguration");
		this.accountDetails = Preconditions.checkNotNull(accountDetails, "accountDetails");
		this.connectAccountProxyModelSetter = Preconditions.checkNotNull(connectAccountProxyModelSetter, "connectAccountProxyModelSetter");
		this.connectAccountService = connectAccountService;
		this.restoreWorkspaceService = restoreWorkspaceService;
	}

	@Override
	public void doTask() {
		startTime = System.currentTimeMillis();

		// The try-with-resources closes the shared log configuration when the block ends,
		// including on exception; an escaping exception also skips the elapsedTime computation.
		try (TaskLogConfiguration logConfiguration = taskLogConfiguration) {
			logConfiguration.attach(startTime);

			LOGGER.info(strRes.getString("account.reconnect.connecting"));

			final ConnectAccountService.Connector connector = connectAccountService.createConnector(getTotalProgress(), getCurrentProgress(), telemetrySession);
			final ConnectAccountService.Result result = connector.connect(connectAccountProxyModelSetter, accountDetails, true);
			if (result.isError()) {
				final ConnectAccountService.Error error = result.getError();
				// An error result must carry a non-zero code; otherwise checkState throws
				// IllegalStateException before any code is recorded.
				Preconditions.checkState(error.getCode() != 0, "invalid error code");
				errorCode.set(error.getCode());

				final int code = errorCode.get();

				// For codes -6 and -12 the connector's own message is shown and logged as is;
				// every other code gets a looked-up message instead.
				if (code == -6 || code == -12) {
					// keep track of the error message ..
					getTotalProgress().setMessage(error.getMessage());
					getCurrentProgress().setMessage(error.getMessage());

					// .. and log it
					if (error.getThrowable() == null) {
						LOGGER.error(error.getMessage());
					} else {
						LOGGER.error(error.getMessage(), error.getThrowable());
					}
				} else {
					// keep track of the error message ..
					final String errorKey = "account.error." + code;
					String errorMessage = strRes.getString(errorKey);
					// A returned message equal to its key, ignoring case, is treated as missing
					// text. The generic account.reconnect.error pattern is then formatted with the
					// code, so code -3 with no account.error.-3 entry yields that pattern filled
					// with -3.
					if (errorKey.equalsIgnoreCase(errorMessage)) {
						// .. no message localized for the error key
						errorMessage = String.format(strRes.getString("account.reconnect.error"), code);
					}
					getTotalProgress().setMessage(errorMessage);
					getCurrentProgress().setMessage(errorMessage);

					// .. and log it
					if (error.hasThrowable()) {
						LOGGER.error(errorMessage, error.getThrowable());
					} else {
						LOGGER.error(errorMessage);
					}
				}
			} else {
				// Workspace settings are restored before the OK code is set, so if restoring
				// throws, no OK code is set and no success is stored.
				restoreWorkspaceService.restoreSettings();
				errorCode.set(ERROR_ALL_OK);
				success = result.getSuccess();
			}
		}

		elapsedTime = System.currentTimeMillis() - startTime;
	}

	@Override
	protected TaskSuccessResult getTaskResultOnSuccess() {
		final ReconnectAccountSuccess result = new ReconnectAccountSuccess();
		result.setStarted(startTime);
		result.setDuration(elapsedTime);
		result.setAccountGuid(success.getAccountId());
		result.setAccountRegistered(success.isAccountRegistered());
		result.setAccountLimit(success.getAccountLimit());

		return result;
	}
}
