/*
 * Queues local copy rollup tasks, either on request or from an hourly retry check. executeRollup
 * asks the task factory for a task, forced or only if rollup is enabled, and hands it to the task
 * executor. The scheduled check reads the shared retry flag and, when it is set, runs an automatic
 * rollup that is not forced.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.common.StringResource;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class LocalCopyRollupCoordinatorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRollupCoordinatorService.class);
    private final TaskExecutor taskExecutor;
    private final LocalCopyRollupTaskFactory localCopyRollupTaskFactory;
    private final StringResource stringResource;
    private LocalCopyRetryStatus retryStatus;

    @Autowired
    public LocalCopyRollupCoordinatorService(TaskExecutor taskExecutor,
                                             LocalCopyRollupTaskFactory localCopyRollupTaskFactory,
                                             StringResource stringResource,
                                             LocalCopyRetryStatus retryStatus) {
        this.taskExecutor = taskExecutor;
        this.localCopyRollupTaskFactory = localCopyRollupTaskFactory;
        this.stringResource = stringResource;
        this.retryStatus = retryStatus;
    }

    /**
     * Execute the rollup based on the defined local copy rules
     *
     * @param forceRollup to execute rollup even if it is not enabled
     * @return task id in queue, or empty if no rollup task was created
     */
    public Optional<String> executeRollup(LocalCopyRollupInvocationType invocationType,
                                          boolean forceRollup) {
        // A forced rollup always uses MANUAL and ignores the given invocationType; the other path
        // may yield no task, for instance when rollup is disabled.
        Optional<LocalCopyRollupTask> rollupTask =
                forceRollup ? localCopyRollupTaskFactory.createForcedRollupTask(LocalCopyRollupInvocationType.MANUAL) :
                localCopyRollupTaskFactory.createRollupTaskIfEnabled(invocationType);
        if (!rollupTask.isPresent()) return Optional.empty();
        // The executor returns the queued task's id, which is logged and returned to the caller.
        String taskId = taskExecutor.executeTask(rollupTask.get());
        LOGGER.info(stringResource.format("rollup.task.queued.id", taskId));
        return Optional.of(taskId);
    }

    /**
     * 60 * 60 * 1000 is 3,600,000 ms (one hour) between the end of one run and the start of the
     * next; the first check waits 60,000 ms after startup.
     */
    @Scheduled(fixedDelay = 60 * 60 * 1000, initialDelay = 60 * 1000) // Check every hour
    void scheduleRollupRetry() {
        LOGGER.debug(stringResource.getString("rollup.task.retry.check"));
        if (retryStatus.shouldRetry()) {
            LOGGER.info(stringResource.getString("rollup.task.retry"));
            // This only reads the flag; it stays set until setRetry is called with false.
            executeRollup(LocalCopyRollupInvocationType.AUTO, false);
        }
    }
}
