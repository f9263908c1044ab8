/*
 * Decides what runs after a backup task finishes. When the contingency setting is on, queueTasks
 * submits a contingency plan task. The tasklet of that task inspects the backup's result and, if
 * the backup failed with the VSS-failed exit code, starts a conditional backup of the default
 * backup set. Post tasks are queued only after that check. When the setting is off, the caller's
 * post tasks are queued directly against the backup task id.
 */
package com.jalvelio.agentservice.backup.post;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.agentservice.backup2.BackupTask;
import com.jalvelio.agentservice.backupset.BackupSetIO;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.service.backup.BackupInvocationType;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySessionProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PostBackupService {

    private static Logger LOGGER = LoggerFactory.getLogger(PostBackupService.class);

    private final BackupsService.BackupTaskFactory backupTaskFactory;
    private final SimpleTaskBuilderFactory simpleTaskBuilderFactory;
    private final ContingencyBackupPlanSetting contingencyBackupPlanSetting;
    private final StringResource stringResource;
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    public PostBackupService(TelemetrySessionProvider telemetrySessionProvider, BackupsService.BackupTaskFactory backupTaskFactory, SimpleTaskBuilderFactory simpleTaskBuilderFactory, ContingencyBackupPlanSetting contingencyBackupPlanSetting, StringResource stringResource) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.backupTaskFactory = backupTaskFactory;
        this.simpleTaskBuilderFactory = simpleTaskBuilderFactory;
        this.contingencyBackupPlanSetting = contingencyBackupPlanSetting;
        this.stringResource = stringResource;
    }

    /**
     * With the setting on, this method does not queue the post tasks itself: they are queued from
     * the contingency tasklet when the executor runs it.
     */
    public void queueTasks(TaskTracker tracker, TaskExecutor executor, SettingStore settingStore, String backupTaskId, PostBackupTasks postBackupTasks) {
        // we run the contingency plan task to see if we need to run a dependant backup set.
        if (contingencyBackupPlanSetting.getValue(settingStore)) {
            LOGGER.info(stringResource.getString("queuing.backup.contingency.plan.task"));
            // The plan keeps this executor, so any secondary backup is submitted to the same
            // executor as the contingency task.
            PostBackupContingencyPlan plan = new PostBackupContingencyPlan(executor, backupTaskFactory);

            ContingencyPlanFactory contingencyPlanFactory = new ContingencyPlanFactory(tracker, backupTaskId, plan, postBackupTasks);
            ContingencyPlanTask contingencyPlanTask = new ContingencyPlanTask(telemetrySessionProvider.get(), simpleTaskBuilderFactory.builder(contingencyPlanFactory));
            executor.executeTask(contingencyPlanTask);
        }
        else {
            // With the setting off, the backup's result is never inspected and the post tasks
            // follow the original backup task id directly.
            postBackupTasks.queue(backupTaskId);
        }
    }

    /**
     * Adds nothing to PostTasks; callers subclass it and supply queue(), which receives the id of
     * the task the post work should follow.
     */
    public static abstract class PostBackupTasks implements ContingencyPlanFactory.PostTasks {

    }

    /**
     * A non-static inner class, so its log lines can use the enclosing service's stringResource.
     */
    private class PostBackupContingencyPlan implements ContingencyPlanFactory.ContingencyPlan {

        private final TaskExecutor taskExecutor;
        private final BackupsService.BackupTaskFactory backupTaskFactory;

        PostBackupContingencyPlan(TaskExecutor taskExecutor, BackupsService.BackupTaskFactory backupTaskFactory) {

            this.taskExecutor = taskExecutor;
            this.backupTaskFactory = backupTaskFactory;
        }

        @Override
        public boolean condition(TaskResult previousBackupResult) {
            // A result without an error never triggers the plan. Only the exact ERROR_VSS_FAILED
            // exit code does; any other exit code passes the original id through.
            return previousBackupResult.getError() != null && previousBackupResult.getError().getExitCode() == BackupTask.ERROR_VSS_FAILED;
        }

        @Override
        public String queue() {
            LOGGER.info(stringResource.getString("previous.backup.failed.due.to.vss.queuing.secondary.backup"));
            // The id returned by executeTask goes back to ContingencyPlanFactory, which hands it
            // to the post tasks.
            return taskExecutor.executeTask(backupTaskFactory.createBackupTask(BackupSetIO.DEFAULT_BACKUPSET_ID, BackupInvocationType.CONDITIONAL));
        }
    }
}
