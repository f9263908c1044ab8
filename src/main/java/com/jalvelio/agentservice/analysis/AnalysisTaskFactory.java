/*
 * Spring component that assembles a ready-to-run AnalysisTask on each call. createTask reads the
 * setting store to find the log directory and log level. It builds a task log configuration with a
 * detailed task log and a summary log, and resolves the account id. These are wired into the task
 * together with a fresh cancellation token, a new configuration provider, a task store and a
 * telemetry session.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.logging.ApplicationInfoTaskLogConfiguration;
import com.jalvelio.agentservice.logging.LogLevel;
import com.jalvelio.agentservice.logging.LogLevelSetting;
import com.jalvelio.agentservice.logging.SummaryFileLogConfiguration;
import com.jalvelio.agentservice.logging.TaskFileLogConfiguration;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.analysis.AnalysisTaskInvocationType;
import com.jalvelio.service.analysis.AnalysisTaskMessengerFactory;
import com.jalvelio.service.analysis.AnalysisTaskResultsLogger;
import com.jalvelio.service.analysis.AnalysisTaskStoreFactory;
import com.jalvelio.service.locations.LogsLocation;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.nio.file.Path;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnalysisTaskFactory {
	private final StringResource strRes;
	private final BrandedApplicationInfo applicationInfo;
	private final AccountSettingsManager accountSettingsManager;
	private final AnalysisTaskMessengerFactory taskMessengerFactory;
	private final SettingsKeyFactory settingsKeyFactory;
	private final LogsLocation logsLocation;
	private final LogLevelSetting logLevelSetting;
	private final AnalysisConfigurationProviderFactory configurationProviderFactory;
	private final AnalysisTaskStoreFactory taskStoreFactory;
	private final TelemetrySessionProvider telemetrySessionProvider;

	@Autowired
	public AnalysisTaskFactory(
			final StringResource strRes,
			final BrandedApplicationInfo applicationInfo,
			final AccountSettingsManager accountSettingsManager,
			final AnalysisTaskMessengerFactory taskMessengerFactory,
			final SettingsKeyFactory settingsKeyFactory,
			final LogsLocation logsLocation,
			final LogLevelSetting logLevelSetting,
			final AnalysisConfigurationProviderFactory configurationProviderFactory,
			final AnalysisTaskStoreFactory taskStoreFactory,
			final TelemetrySessionProvider telemetrySessionProvider
	) {
		this.strRes = strRes;
		this.applicationInfo = applicationInfo;
		this.accountSettingsManager = accountSettingsManager;
		this.taskMessengerFactory = taskMessengerFactory;
		this.settingsKeyFactory = settingsKeyFactory;
		this.logsLocation = logsLocation;
		this.logLevelSetting = logLevelSetting;
		this.configurationProviderFactory = configurationProviderFactory;
		this.taskStoreFactory = taskStoreFactory;
		this.telemetrySessionProvider = telemetrySessionProvider;
	}

	/**
	 * The anonymous flag is used only when creating the task store.
	 */
	public AnalysisTask createTask(
			final AnalysisTaskInvocationType invocationType,
			final boolean anonymous
	) {
		// Read once and used for the log directory, the log level and the task store, so all three
		// see the same settings.
		final SettingStore settingStore = accountSettingsManager.getSettingStore();
		final Path logDir = logsLocation.resolvePath(settingStore);
		final LogLevel logLevel = logLevelSetting.getValue(settingStore);

		// Each task gets its own token, so tasks share no cancellation state through this factory.
		final CancellationToken cancellationToken = new CancellationToken();
		// The task writes two logs: a detailed task log at the configured level, and a summary
		// file written through AnalysisTaskResultsLogger. Both are the scan analysis logs and
		// report their own write failures to one collector.
		final IssueCollector logIssues = new IssueCollector();
		final TaskLogConfiguration taskLogConfiguration = new ApplicationInfoTaskLogConfiguration(
				applicationInfo,
				ImmutableList.of(
						TaskFileLogConfiguration.forScanAnalysis(logDir, logLevel, logIssues, strRes),
						SummaryFileLogConfiguration.forScanAnalysis(
								logDir,
								logIssues,
								strRes,
								AnalysisTaskResultsLogger.class
						)
				)
		);

		// With no stored account id, the nil UUID is used, so the store factory still receives a
		// non-null id.
		final UUID accountId = accountSettingsManager.getAccountId().orElse(new UUID(0L, 0L));
		// The configuration provider, task store and telemetry session are each obtained anew for
		// every task rather than shared between tasks.
		return new AnalysisTask(
				strRes,
				invocationType,
				cancellationToken,
				taskLogConfiguration,
				taskMessengerFactory,
				settingsKeyFactory,
				configurationProviderFactory.createForAnalysis(),
				taskStoreFactory.create(settingStore, accountId, anonymous),
				telemetrySessionProvider.get()
		);
	}
}
