/*
 * Checks a supplied password through AccountService and reports whether it matched as an
 * AccountPasswordSuccess result. doTask records the start time, attaches the task log
 * configuration for the run, asks the service, and on a mismatch pads the run to at least one
 * second, so failed checks never come back faster than that. getTaskResultOnSuccess then packages
 * the match flag with the start time and duration that doTask left in fields.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.services.AccountService;
import com.jalvelio.dto.tasks.AccountPasswordSuccess;
import com.jalvelio.agentservice.account.AccountRequiredException;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.talrotro.telemetry.TelemetrySession;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task responsible for validating supplied account passwords.
 */
@TaskId(value = 52, description = "ACCOUNT_PASSWORD_TASK")
public class AccountPasswordTask extends AbstractServiceTask
{
    /**
     * Minimum time in milliseconds before responding to a failed check.
     */
    private static final int RESPONSE_SPEED_MILLISECONDS = 1000;

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountPasswordTask.class);

    /**
     * The supplied password.
     */
    private final String password;

    /**
     * The account service.
     */
    private final AccountService accountService;

    /**
     * The task log configuration.
     */
    private final TaskLogConfiguration taskLogConfiguration;

    /**
     * The result of validation.
     */
    private boolean passwordValid;

    /**
     * The start time.
     */
    private long startTime;

    /**
     * The elapsed time.
     */
    private long elapsedTime;

    /**
     * Constructor.
     *
     * @param telemetrySession    The tracing session.
     * @param taskLogConfiguration     The task log configuration.
     * @param accountService      The account service.
     * @param password     The supplied password.
     */
    public AccountPasswordTask(final TelemetrySession telemetrySession,
                               final TaskLogConfiguration taskLogConfiguration,
                               final AccountService accountService,
                               final String password)
    {
        // The parent gets a method reference, so the memory log is fetched from the configuration
        // whenever the parent calls it, not at construction.
        super(taskLogConfiguration::getMemoryLog, telemetrySession);
        this.taskLogConfiguration = taskLogConfiguration;
        this.accountService = accountService;
        this.password = password;
    }

    @Override
    public void doTask()
    {
        startTime = System.currentTimeMillis();
        // Closes taskLogConfiguration whenever the block is left, including the early return for a
        // matching password and any exception.
        try (TaskLogConfiguration logConfiguration = taskLogConfiguration)
        {
            // Attaches with the same start time that the result later reports.
            logConfiguration.attach(startTime);
            LOGGER.info("Started account password check");

            try
            {
                passwordValid = accountService.validateAccountPassword(password);
                // A mismatch is still ERROR_ALL_OK: the check itself ran, and its outcome travels
                // in passwordValid.
                errorCode.set(ERROR_ALL_OK);
                LOGGER.info(
                        MessageFormat.format("The supplied password {0} the account password", this.passwordValid ? "matched" : "did not match"));

                // Measured before any padding. For a match this is the reported duration, because
                // the return below skips the recalculation at the end.
                elapsedTime = System.currentTimeMillis() - startTime;
                if (passwordValid)
                {
                    return;
                }

                // Pads only failed checks. For example, a check that took 300 ms sleeps 700 ms
                // more, while one that already took 1200 ms does not sleep.
                if (elapsedTime < RESPONSE_SPEED_MILLISECONDS)
                {
                    try
                    {
                        Thread.sleep(RESPONSE_SPEED_MILLISECONDS - elapsedTime);
                    }
                    catch (final InterruptedException ex)
                    {
                        // An interrupt cuts the padding short and the response goes out early; the
                        // task still counts as successful.
                        LOGGER.error("Account password task was interrupted");
                    }
                }
            }
            catch (final AccountRequiredException ex)
            {
                // The service call threw; the task is marked fatal and the exception message is
                // copied to both total and current progress.
                errorCode.set(ERROR_FATAL);
                getTotalProgress().setMessage(ex.getMessage());
                getCurrentProgress().setMessage(ex.getMessage());
                LOGGER.error(ex.getMessage(), ex);
            }
        }
        // Reached on a mismatch or after AccountRequiredException. The duration now includes any
        // padding sleep and the closing of the configuration.
        elapsedTime = System.currentTimeMillis() - startTime;
    }

    /**
     * Reads the fields doTask filled, so it only reflects a finished doTask; before that,
     * passwordValid is false and both times are zero.
     */
    @Override
    protected AccountPasswordSuccess getTaskResultOnSuccess()
    {
        final AccountPasswordSuccess response = new AccountPasswordSuccess(this.passwordValid);
        response.setStarted(startTime);
        response.setDuration(elapsedTime);
        return response;
    }
}
