/*
 * Runs account creation as a service task. It opens the task log configuration for the duration of
 * the run, gets a Connector from ConnectAccountService wired to this task's progress sinks and
 * telemetry, and calls connect in create mode. An error result sets the task error code and writes
 * a progress and log message. A success result is kept so getTaskResultOnSuccess can report the
 * account id, registration flag, account limit, start time and duration.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.CreateAccountSuccess;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.talrotro.telemetry.TelemetrySession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Create account task */
@TaskId(value = 37, description = "CREATE_ACCOUNT_KEY_TASK")
public class CreateAccountTask extends AbstractServiceTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(CreateAccountTask.class);

  private final StringResource strRes;
  private final AccountDetails accountDetails;
  private final ConnectAccountService connectAccountService;
  private final TaskLogConfiguration taskLogConfiguration;

  private final ConnectAccountProxyModelSetter connectAccountProxyModelSetter;
  /**
   * Set only when connect succeeds; getTaskResultOnSuccess reads it.
   */
  private ConnectAccountService.Success success;
  private long startTime;
  private long elapsedTime;

  public CreateAccountTask(
      TelemetrySession telemetrySession,
      StringResource strRes,
      TaskLogConfiguration taskLogConfiguration,
      AccountDetails accountDetails,
      ConnectAccountProxyModelSetter connectAccountProxyModelSetter,
      ConnectAccountService connectAccountService) {
    super(taskLogConfiguration::getMemoryLog, telemetrySession);
    this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    this.taskLogConfiguration =
        Preconditions.checkNotNull(taskLogConfiguration, "taskLogConfiguration");
    this.accountDetails = Preconditions.checkNotNull(accountDetails, "accountDetails");
    this.connectAccountProxyModelSetter =
        Preconditions.checkNotNull(
            connectAccountProxyModelSetter, "connectAccountProxyModelSetter");
    this.connectAccountService = connectAccountService;
  }

  @Override
  public void doTask() {
    startTime = System.currentTimeMillis();
    // The try-with-resources closes the log configuration when the run ends, and attach ties it to
    // this run's start time.
    try (TaskLogConfiguration logConfiguration = this.taskLogConfiguration) {
      logConfiguration.attach(startTime);

      // Create account.
      final ConnectAccountService.Connector connector =
          connectAccountService.createConnector(
              getTotalProgress(), getCurrentProgress(), telemetrySession);

      final ConnectAccountService.Result result =
          connector.connect(connectAccountProxyModelSetter, accountDetails, false);
      if (result.isError()) {
        final ConnectAccountService.Error error = result.getError();
        errorCode.set(error.getCode());
        final int code = errorCode.get();
        switch (code) {
          // The catch-all and interrupted codes already carry a finished, localized message, so it
          // is shown and logged as is.
          case ConnectAccountService.ERROR_OTHER:
          case ConnectAccountService.ERROR_INTERRUPTED:
            getTotalProgress().setMessage(error.getMessage());
            getCurrentProgress().setMessage(error.getMessage());
            if (error.getThrowable() == null) {
              LOGGER.error(error.getMessage());
            } else {
              LOGGER.error(error.getMessage(), error.getThrowable());
            }
            break;
          default:
            // Other codes look up a per-code text, e.g. code 42 uses key account.error.42. If the
            // lookup gives back the key itself, the generic create error is formatted with the
            // code instead. Any error message is then appended in parentheses, e.g.
            // (ACCOUNT_CONNECT_Invalid_account_name).
            String errorKey = "account.error." + code;
            String errorMessage = strRes.getString(errorKey);

            if (errorKey.equalsIgnoreCase(errorMessage)) {
              errorMessage = String.format(strRes.getString("account.create.error"), code);
            }

            if (!Strings.isNullOrEmpty(error.getMessage())) {
              errorMessage += " (" + error.getMessage() + ")";
            }
            getTotalProgress().setMessage(errorMessage);
            getCurrentProgress().setMessage(errorMessage);

            if (error.hasThrowable()) {
              LOGGER.error(errorMessage, error.getThrowable());
            } else {
              LOGGER.error(errorMessage);
            }
        }
      } else {
        success = result.getSuccess();
        errorCode.set(ERROR_ALL_OK);
      }
    }
    // Measured after the log configuration has been closed, so the duration includes closing it.
    elapsedTime = System.currentTimeMillis() - startTime;
  }

  @Override
  protected TaskSuccessResult getTaskResultOnSuccess() {
    CreateAccountSuccess result = new CreateAccountSuccess();

    result.setStarted(startTime);
    result.setDuration(elapsedTime);
    // Relies on success having been set by the success path of doTask.
    result.setAccountGuid(success.getAccountId());
    result.setAccountRegistered(success.isAccountRegistered());
    result.setAccountLimit(success.getAccountLimit());

    return result;
  }
}
