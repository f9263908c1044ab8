/*
 * Runs as a service task that reports the running client version to the storage platform once per
 * version. It compares the running version with the last reported one in the account settings. It
 * skips the report when the two match or while the breaker is open, and otherwise calls
 * reportAgentInfo. A 200 or 204 stores the version and saves the settings. A 400 or 404 trips the
 * breaker. Other statuses, as well as platform and I/O errors, yield error code 20.
 */
package com.jalvelio.agentservice.lifecycle;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.cloud.StoragePlatformProvider;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.agentservice.account.AccountRequiredException;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.settings.ClientLastReportedVersionSetting;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes the current client version to perform lifecycle actions.
 */
@TaskId(value = 59, description = "LIFECYCLE_ANALYSIS_TASK")
public class LifecycleAnalysisTask extends AbstractServiceTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(LifecycleAnalysisTask.class);

    /**
     * These are statuses returned by reportAgentInfo. A 400 or 404 is taken to mean the service
     * lacks the feature, not that the report failed.
     */
    private static final int HTTP_OK = 200;
    private static final int HTTP_NO_CONTENT = 204;
    private static final int HTTP_BAD_REQUEST = 400;
    private static final int HTTP_NOT_FOUND = 404;

    /**
     * Error code for a failed report; every other path returns 0.
     */
    private static final int ERROR_REPORT_FAILED = 20;

    private final StringResource strRes;
    private final TaskLogFactory taskLogFactory;
    private final AccountSettingsManager accountSettingsManager;
    private final StoragePlatformProvider storagePlatformProvider;
    private final ClientLastReportedVersionSetting clientLastReportedVersionSetting;
    private final ApplicationInfo applicationInfo;
    private final AgentInfoReportBreaker breaker;

    public LifecycleAnalysisTask(TelemetrySession telemetrySession,
                                 StringResource strRes,
                                 TaskLogFactory taskLogFactory,
                                 AccountSettingsManager accountSettingsManager,
                                 StoragePlatformProvider storagePlatformProvider,
                                 ClientLastReportedVersionSetting clientLastReportedVersionSetting,
                                 ApplicationInfo applicationInfo,
                                 AgentInfoReportBreaker breaker) {
        super(taskLogFactory, telemetrySession);
        this.strRes = strRes;
        this.taskLogFactory = taskLogFactory;
        this.accountSettingsManager = accountSettingsManager;
        this.storagePlatformProvider = storagePlatformProvider;
        this.clientLastReportedVersionSetting = clientLastReportedVersionSetting;
        this.applicationInfo = applicationInfo;
        this.breaker = breaker;
    }

    @Override
    public void doTask() {
        // The log configuration is closed when the task ends, even if reporting throws an
        // unchecked exception.
        try (TaskLogConfiguration logConfiguration = taskLogFactory.create()) {
            logConfiguration.attach(System.currentTimeMillis());
            setMessage(strRes.getString("lifecycle.analysis.started"));
            errorCode.set(reportClientVersion());
        }
    }

    private int reportClientVersion() {
        String runningVersion = applicationInfo.getLongClientVersion();
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        String lastReportedVersion = clientLastReportedVersionSetting.getValue(settingStore);

        // If no version has been stored yet and the value is null, equals is false, so a report is
        // attempted.
        if (runningVersion.equals(lastReportedVersion)) {
            setMessage(strRes.format("lifecycle.version.report.not.needed", runningVersion));
            return 0;
        }
        // This check comes after the version match, so an unchanged version never consults the
        // breaker. While the breaker is open, no request is sent and the task still returns 0
        // until its duration passes.
        if (breaker.isOpen()) {
            setMessage(strRes.getString("lifecycle.version.report.skipped"));
            return 0;
        }
        try {
            AccountCredentials credentials = accountSettingsManager.getCredentials();
            StoragePlatform storagePlatform = storagePlatformProvider.get(settingStore);

            int status = storagePlatform.getAccountManager().reportAgentInfo(credentials);

            // The version is written and the settings saved only on success, so any other outcome
            // leaves a later run to try again.
            if (status == HTTP_OK || status == HTTP_NO_CONTENT) {
                clientLastReportedVersionSetting.setValue(settingStore, runningVersion);
                accountSettingsManager.saveSettingsStore();
                String successMessage = strRes.format("lifecycle.version.report.succeeded", runningVersion);
                LOGGER.info(successMessage);
                setMessage(successMessage);
                return 0;
            }
            if (status == HTTP_BAD_REQUEST || status == HTTP_NOT_FOUND) {
                // Service does not support agent info reporting
                breaker.trip();
                String unsupportedMessage = strRes.format("lifecycle.version.report.unsupported.0", status);
                LOGGER.info(unsupportedMessage);
                setMessage(unsupportedMessage);
                return 0;
            }
            // Any other status, for example 500, yields the argument "HTTP 500" and error code 20,
            // with no exception logged.
            return failed(strRes.format("lifecycle.version.report.failed.0", "HTTP " + status), null);
        } catch (AccountRequiredException e) {
            // Account not configured. No-op until configured.
            LOGGER.debug("Skipping client version report: no backup account is configured");
            // A missing account counts as success, so the task reports no error before setup.
            return 0;
        } catch (StoragePlatformException | IOException e) {
            return failed(strRes.format("lifecycle.version.report.failed.0", e.getMessage()), e);
        }
    }

    /**
     * Logs a warning, with the stack trace only when an exception is given, then sets the progress
     * message and returns the failure code.
     */
    private int failed(String message, Exception ex) {
        if (ex == null) {
            LOGGER.warn(message);
        } else {
            LOGGER.warn(message, ex);
        }
        setMessage(message);
        return ERROR_REPORT_FAILED;
    }

    private void setMessage(String message) {
        getTotalProgress().setMessage(message);
        getCurrentProgress().setMessage(message);
    }

    /**
     * Supplies a log configuration that each run opens and closes; the same object is passed to
     * the base task as its log accessor.
     */
    public interface TaskLogFactory extends AbstractServiceTask.TaskLogAccessor {
        TaskLogConfiguration create();
    }
}
