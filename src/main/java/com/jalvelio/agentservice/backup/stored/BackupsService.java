package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.analysis.ScanAnalysisTaskService;
import com.jalvelio.agentservice.backup.browse.BackupNotFoundException;
import com.jalvelio.agentservice.backup.post.PostBackupService;
import com.jalvelio.agentservice.backup2.BackupTask;
import com.jalvelio.agentservice.backupset.BackupSetIO;
import com.jalvelio.agentservice.localcopy.LocalCopyRollupInvocationType;
import com.jalvelio.agentservice.localcopy.LocalCopyRollupTask;
import com.jalvelio.agentservice.localcopy.LocalCopyRollupTaskFactory;
import com.jalvelio.agentservice.logging.LogCleanupTask;
import com.jalvelio.agentservice.logging.LogCleanupTaskFactory;
import com.jalvelio.agentservice.services.UpdatesService;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.cleanup.CleanupTask;
import com.jalvelio.cleanup.CleanupTaskFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.tasks.TaskStatusListEntry;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.service.backup.BackupInvocationType;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.schedule.ScheduleService;
import com.jalvelio.service.schedule.ScheduleServiceUtils;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupPeriodicHistoryCleanupEnabledSetting;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Methods to deal with the stored backups for the account: queuing backups, imports and cleanups, checking schedules, etc.
 */
@Component
public class BackupsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupsService.class);

    /**
     * For creating {@link BackupTask}s
     */
    public interface BackupTaskFactory {

        /**
         * Create a {@link BackupTask}
         *
         * @param backupSetId The backup set ID
         * @param backupInvocationType The backup invocation type
         * @return A task to perform a scheduled or manual backup
         */
        BackupTask createBackupTask(UUID backupSetId, BackupInvocationType backupInvocationType);

        /**
         * Create an import {@link BackupTask}
         *
         * @param path Root path we are importing
         * @param importDate Import date
         * @param backupSetId The backup set ID
         * @param backupInvocationType The backup invocation type
         * @return A task to import a backup
         */
        BackupTask createImportTask(String path, Instant importDate, UUID backupSetId, BackupInvocationType backupInvocationType);
    }

    private final StringResource strRes;
    private final TaskTracker tracker;
    private final TaskExecutor executor;
    private final AccountSettingsManager accountSettingsManager;
    private final BackupTaskFactory backupTaskFactory;
    private final UpdatesService updatesService;
    private final ScheduleService scheduleService;
    private final LocalCopyRollupTaskFactory localCopyRollupTaskFactory;
    private final Locations locations;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final CleanupTaskFactory cleanupTaskFactory;
    private final LogCleanupTaskFactory logCleanupTaskFactory;
    private final BackupPeriodicHistoryCleanupEnabledSetting backupPeriodicHistoryCleanupEnabledSetting;
    private final PostBackupService postBackupService;
    private final SettingStore settingStore;
    private final ScanAnalysisTaskService scanAnalysisTaskService;

    @SuppressWarnings("squid:S00107")
    @Autowired
    public BackupsService(final StringResource strRes,
                          final TaskTracker tracker,
                          final TaskExecutor executor,
                          final AccountSettingsManager accountSettingsManager,
                          final BackupTaskFactory backupTaskFactory,
                          final UpdatesService updatesService,
                          final ScheduleService scheduleService,
                          final LocalCopyRollupTaskFactory localCopyRollupTaskFactory,
                          final Locations locations,
                          final LocalCopyFeatureService localCopyFeatureService,
                          final CleanupTaskFactory cleanupTaskFactory,
                          final LogCleanupTaskFactory logCleanupTaskFactory,
                          final BackupPeriodicHistoryCleanupEnabledSetting backupPeriodicHistoryCleanupEnabledSetting,
                          final PostBackupService postBackupService,
                          final SettingStore settingStore,
                          final ScanAnalysisTaskService scanAnalysisTaskService) {
        this.strRes = strRes;
        this.tracker = tracker;
        this.executor = executor;
        this.accountSettingsManager = accountSettingsManager;
        this.backupTaskFactory = backupTaskFactory;
        this.updatesService = updatesService;
        this.scheduleService = scheduleService;
        this.localCopyRollupTaskFactory = localCopyRollupTaskFactory;
        this.locations = locations;
        this.localCopyFeatureService = localCopyFeatureService;
        this.cleanupTaskFactory = cleanupTaskFactory;
        this.logCleanupTaskFactory = logCleanupTaskFactory;
        this.backupPeriodicHistoryCleanupEnabledSetting = backupPeriodicHistoryCleanupEnabledSetting;
        this.postBackupService = postBackupService;
        this.settingStore = settingStore;
        this.scanAnalysisTaskService = scanAnalysisTaskService;
    }

    /**
     * Queue up a {@link BackupTask} and then queue up various post backup tasks
     *
     * @param backupInvocationType Whether this backup was scheduled or manually initiated
     * @return The task id of the queued backup task. Empty if a backup task is already queued.
     */
    public String backup(final BackupInvocationType backupInvocationType) {
        // The executor returns an empty id when it does not queue the task, so post-backup tasks
        // are chained only to a backup that was newly queued here.
        final String backupTaskId = this.executor.executeTask(
                this.backupTaskFactory.createBackupTask(
                        BackupSetIO.DEFAULT_BACKUPSET_ID,
                        backupInvocationType));
        if (Strings.isNullOrEmpty(backupTaskId)) {
            LOGGER.info(this.strRes.format("backup.task.already.queued.id"));
        } else {
            LOGGER.info(this.strRes.format("backup.task.queued.id", backupTaskId));

            // Post-backup tasks are handed the backup task id, so they are queued against that
            // backup rather than queued straight away.
            this.postBackupService.queueTasks(
                    this.tracker,
                    this.executor,
                    this.settingStore,
                    backupTaskId,
                    this.getPostBackupTasks(backupInvocationType));
        }
        return backupTaskId;
    }

    private PostBackupService.PostBackupTasks getPostBackupTasks(final BackupInvocationType backupInvocationType) {
        // The caller supplies previousTaskId when queue runs; only the rollup uses it, so the
        // rollup is tied to that task.
        return new PostBackupService.PostBackupTasks() {
            @Override
            public void queue(final String previousTaskId) {
                LOGGER.info("Queuing post-backup tasks");
                // queue rollup task if enabled
                BackupsService.this.rollup(previousTaskId);
                // Only a SCHEDULE backup yields a SCHEDULE cleanup; every other invocation type,
                // including any added later, maps to MANUAL.
                final TaskInvocationType taskInvocationType = (backupInvocationType == BackupInvocationType.SCHEDULE)
                        ? TaskInvocationType.SCHEDULE
                        : TaskInvocationType.MANUAL;
                BackupsService.this.cleanup(taskInvocationType);
                BackupsService.this.logCleanup();
                BackupsService.this.scanAnalysisTaskService.queueScanTask(ScanAnalysisTaskRequest.BACKUP);
                BackupsService.this.updatesService.updateOnly();
            }
        };

    }

    /**
     * Queue up a {@link BackupTask} in "import" mode and then queue up cleanup tasks
     *
     * @param path The path to rebuild the backup from.
     * @param importDate The date rebuild
     * @return The task id of the queued backup task. Empty if a backup task is already queued.
     */
    public String queueImport(final String path, final Instant importDate) {
        final String backupTaskId = this.executor.executeTask(
                this.backupTaskFactory.createImportTask(
                        path,
                        importDate,
                        BackupSetIO.DEFAULT_BACKUPSET_ID,
                        BackupInvocationType.MANUAL));
        if (Strings.isNullOrEmpty(backupTaskId)) {
            LOGGER.info(this.strRes.format("backup.task.already.queued.id"));
        } else {
            LOGGER.info(this.strRes.format("backup.import.task.queued.id", backupTaskId));
            // Imports are always treated as manual, matching the MANUAL backup invocation type
            // passed to the import task.
            final TaskInvocationType taskInvocationType = TaskInvocationType.MANUAL;
            // Unlike backup(), cleanup and log cleanup are queued here directly rather than
            // chained to the import task id. No rollup, scan analysis or update check follows an
            // import.
            this.cleanup(taskInvocationType);
            this.logCleanup();
        }
        return backupTaskId;
    }

    private void rollup(final String backupTaskId) {
        // Rollup Local Copy if enabled
        final LocalCopyModel localCopyModel = this.localCopyFeatureService.getModel();
        // Two gates apply: the local copy feature must be enabled, and the factory must still
        // return a task. Either one being off means no rollup is queued and nothing is logged.
        if(localCopyModel.isEnabled()){
            final Optional<LocalCopyRollupTask> rollupTask = this.localCopyRollupTaskFactory
                    .createRollupTaskIfEnabled(LocalCopyRollupInvocationType.AUTO, backupTaskId);
            rollupTask.ifPresent(task -> {
                final String id = this.executor.executeTask(task);
                if (Strings.isNullOrEmpty(id)) {
                    LOGGER.info(strRes.format("rollup.task.already.queued.id"));
                } else {
                    LOGGER.info(strRes.format("rollup.task.queued.id", id));
                }
            });
        }
    }

    /**
     * Trigger history cleanup
     * @param invocationType The task invocation type
     * @return The task id of the queued cleanup task. Empty if a cleanup task is already queued.
     */
    public String cleanup(final TaskInvocationType invocationType) {
        // Each call builds a new task. If one is already queued, the executor returns an empty id,
        // which is handed back to the caller unchanged.
        final CleanupTask task = this.cleanupTaskFactory.createTask(invocationType);
        final String id = this.executor.executeTask(task);
        if (Strings.isNullOrEmpty(id)) {
            LOGGER.info(strRes.format("cleanup.task.already.queued.id"));
        } else {
            LOGGER.info(strRes.format("cleanup.task.queued.id", id));
        }
        return id;
    }

    /**
     * A fixed delay is measured from the end of the previous call, and each call only queues a
     * task, so runs stay about 24 hours apart. Package-private so only the scheduler and this
     * package call it.
     */
    @Scheduled(fixedDelay = 86_400_000, initialDelay = 1_200_000)   // 24 hours delay, 20 min initial delay
    void periodicCleanup() {
        // Check setting from the account settings store
        if (this.backupPeriodicHistoryCleanupEnabledSetting.getValue(this.accountSettingsManager.getSettingStore())) {
            final String id = this.cleanup(TaskInvocationType.SCHEDULE);
            // An empty id means a cleanup was already queued; it is logged inside cleanup(), so
            // only a newly queued routine cleanup is logged here.
            if (!Strings.isNullOrEmpty(id)) {
                LOGGER.info(strRes.format("routine.backup.history.cleanup.queued.id", id));
            }
        }
    }

    private void logCleanup() {
        final LogCleanupTask task = logCleanupTaskFactory.createTask();
        final String id = executor.executeTask(task);
        if (Strings.isNullOrEmpty(id)) {
            LOGGER.info(strRes.format("remove.old.log.files.task.already.queued.id"));
        } else {
            LOGGER.info(strRes.format("remove.old.log.files.task.queued.id", id));
        }
    }

    /**
     * Determine whether there is an executing or queued scheduled backup
     *
     * @return true if a scheduled backup task is either queued or running; otherwise, false
     */
    public boolean isScheduledBackupQueuedOrActive() {
        boolean result = false;

        final List<TaskStatusListEntry> taskStatuses = this.tracker.getTaskStatusList().getTasks();
        if (taskStatuses.size() > 0) {
            for (final TaskStatusListEntry taskStatus : taskStatuses) {
                // Every status other than COMPLETED counts, so both queued and running backups are
                // considered.
                if (taskStatus.getTaskStatus().getType() != TaskStatusType.COMPLETED
                        && isBackupTask(taskStatus)) {
                    // The cast relies on isBackupTask having matched the id prefix; a non-backup
                    // task whose id began with that prefix would fail here.
                    final BackupTask task = (BackupTask) this.tracker.getTask(taskStatus.getId());

                    // Manual backups are skipped; the first scheduled one found ends the search.
                    if (task.isScheduled()) {
                        result = true;
                        LOGGER.trace("[scheduler] active scheduled backup: {}", taskStatus.getId());
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * True if the TaskStatusListEntry is a backup task.
     *
     * @param task the task object to check
     * @return true if a backup task, otherwise false.
     */
    private boolean isBackupTask(final TaskStatusListEntry task) {
        // Matches ids that begin with "BackupTask-". The prefix comes from the class name, so
        // renaming BackupTask changes which ids match.
        return task.getId().startsWith(BackupTask.class.getSimpleName() + "-");
    }

    /**
     * Check whether a scheduled backup trigger exists between the two dates
     *
     * @param start The start date
     * @param end The end date
     * @return true if a trigger exists between those dates; otherwise false
     */
    public boolean hasScheduleTriggeredBetween(final Date start, final Date end) {
        final ScheduleModel scheduleModel = this.scheduleService.getScheduleModel();

        // The schedule is compared in local wall-clock time using the JVM default zone. Changing
        // that zone shifts the window that the same two instants describe.
        final LocalDateTime startDateTime = start.toInstant()
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime();
        final LocalDateTime endDateTime = end.toInstant()
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime();

        // No schedule model means no triggers, so the result is false rather than an exception.
        final boolean res = scheduleModel != null && scheduleModel.hasTriggersBetween(startDateTime, endDateTime);

        LOGGER.trace("[scheduler] evaluate {} over window {} -> {} => triggered={}", scheduleModel, startDateTime, endDateTime, Boolean.valueOf(res));

        return res;
    }

    /**
     * Get the backup history location
     *
     * @param accountId The account id
     * @param storagePlatformBackupType The storage platform backup type
     * @param settingStore The setting store
     * @return The backup history location
     */
    Path getHistoryPath(final UUID accountId,
                        final StoragePlatformBackupType storagePlatformBackupType,
                        final SettingStore settingStore) {
        // Switching on a null type throws NullPointerException before any case is checked.
        switch (storagePlatformBackupType) {
            case SNAPSHOT:
                // Snapshot history ignores accountId and depends only on the setting store.
                return locations.getSnapshotImportLocation().resolvePath(settingStore);

            case LOCAL:
                // Local copy history ignores the setting store and fails with
                // BackupNotFoundException when no path resolves for the account.
                return locations.getLocalCopyAccountLocation()
                    .resolvePath(accountId)
                    .orElseThrow(BackupNotFoundException::new);

            default:
                // Every other backup type, including any added later, resolves to the account's
                // backup location.
                return locations.getBackupAccountLocation().resolvePath(settingStore, accountId);
        }
    }

    /**
     * Determine if there are other scheduled backups for the remainder of the
     * day given the date the caller passed in.
     *
     * @param now The current date
     * @return true if other scheduled backups exist; otherwise false
     */
    public boolean hasMoreScheduledForToday(final Instant now) {
        final ScheduleModel scheduleModel = this.scheduleService.getScheduleModel();

        return ScheduleServiceUtils.hasMoreScheduledForToday(now, scheduleModel);
    }
}
