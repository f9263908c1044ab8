package com.jalvelio.service.stubs;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.Level;
import com.jalvelio.dto.tasks.GenericServiceTaskSuccess;
import com.jalvelio.dto.tasks.TaskStatusGenericProgress;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.tasks.Tasklet;
import com.talrotro.archiving.ArchivingFeature;
import com.talrotro.archiving.RehydrationServiceAccount;
import com.talrotro.archiving.RehydrationServiceClient;
import com.talrotro.archiving.RehydrationServiceFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One archiving run: checks that archiving is supported and licensed, resolves the backup account
 * and makes sure the rehydration service runs for it, since no stub may be made or brought back
 * without it.
 */
class ArchivingTasklet implements Tasklet {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingTasklet.class);

    private final StringResource strRes;
    private final ArchivingTaskInput input;
    private final IssueCollector issueCollector;
    private final CancellationToken cancellationToken;
    private final StatusText statusText;
    private final ArchivingFeature archivingFeature;
    private final FeatureLicenceCheck featureLicenceCheck;
    private final BackupAccountResolver backupAccountResolver;
    private final RehydrationServiceFactory rehydrationServiceFactory;
    private final ArchivingTaskResultLogger resultLogger;

    ArchivingTasklet(StringResource strRes, ArchivingTaskInput input, IssueCollector issueCollector,
                     CancellationToken cancellationToken, StatusText statusText, ArchivingFeature archivingFeature,
                     FeatureLicenceCheck featureLicenceCheck, BackupAccountResolver backupAccountResolver,
                     RehydrationServiceFactory rehydrationServiceFactory, ArchivingTaskResultLogger resultLogger) {
        this.strRes = strRes;
        this.input = input;
        this.issueCollector = issueCollector;
        this.cancellationToken = cancellationToken;
        this.statusText = statusText;
        this.archivingFeature = archivingFeature;
        this.featureLicenceCheck = featureLicenceCheck;
        this.backupAccountResolver = backupAccountResolver;
        this.rehydrationServiceFactory = rehydrationServiceFactory;
        this.resultLogger = resultLogger;
    }

    @Override
    public Result execute() throws Exception {
        if (!archivingFeature.isSupported()) {
            issueCollector.handle(Issue.error("stublet.archiving.not.supported"));
            return result(0);
        }
        featureLicenceCheck.check();
        LOGGER.info(strRes.format("stublet.options.0", input.getOptions().isDryRun()));

        statusText.set(StatusLevel.INFO, strRes.getString("resolving.account"));
        BackupAccountResolver.Result account = backupAccountResolver.resolve();
        cancellationToken.check();

        statusText.set(StatusLevel.INFO, strRes.getString("stublet.checking.rehydration.service"));
        try (RehydrationServiceClient client = rehydrationServiceFactory.create()) {
            if (!client.isEndPointKnown() || !client.isRunning()) {
                issueCollector.handle(Issue.error("stublet.rehydration.service.not.running"));
                return result(0);
            }
            RehydrationServiceClient.InstallationStatus status = client.getInstallationStatus(
                    RehydrationServiceAccount.from(account.getStoragePlatform().getMainAccountServerHost(),
                            account.getCredentials()));
            LOGGER.info(strRes.format("stublet.rehydration.service.version.0.driver.1",
                    status.getVersion(), status.getDriverVersion()));
        }
        // The stubbing of the monitored volumes needs the Windows file stub engine, which this
        // build lacks: the run says so instead of reporting work it did not do.
        issueCollector.handle(Issue.error("stublet.stub.engine.unavailable"));
        return result(0);
    }

    private Result result(int mountCount) {
        List<Issue> issues = issueCollector.getIssues();
        resultLogger.logResults(mountCount, issues);
        boolean warnings = issues.stream().anyMatch(issue -> issue.getLevel() == Level.warning);
        boolean errors = issues.stream().anyMatch(issue -> issue.getLevel() != Level.warning);
        return new Result(warnings, errors, new GenericServiceTaskSuccess(), issues);
    }

    @Override
    public TaskStatusValue getStatus() {
        return new TaskStatusGenericProgress();
    }
}
