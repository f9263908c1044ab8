/*
 * Writes a readable report of a finished backup to the log and builds the summary that is
 * returned. logResults reads the per-stage result lists and pairs each processing-stage mount with
 * its estimation-stage counterpart by display path. It logs per-mount counts, then selection and
 * transfer totals, the staged logger's dedupe saving and debug metrics. The status text chosen by
 * logBackupStatus is attached to a new summary built from the finalization and processing results.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.BackupSummary;
import com.jalvelio.backup.statistics.BackupExecutionResult;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.BackupSelectionResult;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.google.common.collect.Lists;

import java.io.File;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class BackupResultsLogger
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupResultsLogger.class);
    private final StringResource strRes;
    private final ElapsedTimeFormatter elapsedTimeFormatter;

    BackupResultsLogger(StringResource strRes) {
        this.strRes = strRes;
        elapsedTimeFormatter = new ElapsedTimeFormatter();
    }

    /**
     * Expects lists for the PROCESSING, ESTIMATION and FINALIZATION stages; the addAll calls near
     * the end would throw if the finalization or processing list were missing.
     */
    BackupSummary logResults(Map<TaskProgressStage, List<BackupResult>> result, long elapsedTimeInSeconds, IssueSummary issueSummary, StagedBackupLoggerFactory stagedBackupLoggerFactory) {
        List<BackupResult> processingBackupResults = result.get(TaskProgressStage.PROCESSING);

        BackupSummary summary = new BackupSummary(processingBackupResults);

        BackupSummary estimationSummary = new BackupSummary(result.get(TaskProgressStage.ESTIMATION));

        StagedBackupLogger stagedBackupLogger = stagedBackupLoggerFactory.create(result);

        if (summary.anySelectionErrors() || stagedBackupLogger.anySelectionErrors()) {
            LOGGER.error(strRes.getString("errors.encountered.scanning.for.entries.to.backup"));
        }

        LOGGER.info("");
        LOGGER.info(strRes.getString("results"));

        for (int i = 0; i < summary.getMountResults().size(); i++) {
            BackupResult processingMountResult = summary.getMountResults().get(i);

            final String processingDisplayPath = processingMountResult.getMountPoint().getDisplayPath(File.separator);

            // Each processing mount must have an estimation mount with the same display path,
            // compared as strings; the first match is used, and if none matches an
            // IllegalStateException ends the report.
            BackupResult estimationMountResult = estimationSummary.getMountResults().stream()
                    .filter(r -> {
                        final String estimationDisplayPath = r.getMountPoint().getDisplayPath(File.separator);
                        return processingDisplayPath.equals(estimationDisplayPath);
                    }).findFirst().orElseThrow(() -> new IllegalStateException("Summary mount results mismatch"));

            LOGGER.info(strRes.format("mount", processingDisplayPath));

            // A removed mount only gets the removed line; its selection and execution figures are
            // not read.
            if (processingMountResult.isMountRemoved()) {
                LOGGER.info(strRes.getString("removed"));
            } else {
                BackupSelectionResult processingSelection = processingMountResult.getSelection();
                BackupSelectionResult estimationSelection = estimationMountResult.getSelection();
                BackupExecutionResult execution = processingMountResult.getExecution();

                int addedItemCount = execution.getTotalAddedCount();
                if (addedItemCount > 0) {
                    // The reported size adds the selection's total missing size to what execution
                    // added, while the last figure is the bytes actually sent.
                    long totalProspectiveSize = execution.getTotalAddedSize() + processingSelection.getTotalMissingSize();
                    LOGGER.info(MessageFormat.format(strRes.getString("added.files.0.1.to.2"), addedItemCount, BytesToSize.format(totalProspectiveSize), BytesToSize.format(execution.getTotalAddedSentSize())));
                }

                int changedItemCount = execution.getTotalChangedCount();
                if (changedItemCount > 0) {
                    LOGGER.info(MessageFormat.format(strRes.getString("patched.files.0.1.2.3"), changedItemCount, BytesToSize.format(execution.getTotalPreviousSize()), BytesToSize.format(execution.getTotalChangedSentSize()), BytesToSize.format(execution.getTotalChangedSize())));
                }

                // Removed items come from the estimation selection, not the processing one.
                int removedItemCount = estimationSelection.getRemovedItemCount();
                if (removedItemCount > 0) {
                    LOGGER.info(MessageFormat.format(strRes.getString("removed.files.0.1"), removedItemCount, BytesToSize.format(estimationSelection.getTotalRemovedSize())));
                }

                // Errors from both stages are summed into a single count for the mount.
                int errors = execution.getTotalErrorCount() + estimationSelection.getTotalErrorCount();
                if (errors > 0) {
                    LOGGER.info(MessageFormat.format(strRes.getString("errors.0"), errors));
                }

                // With 0 added, 0 changed, 0 removed and 0 errors the mount logs no.changes; any
                // single nonzero count suppresses it.
                if (addedItemCount + changedItemCount + removedItemCount + errors == 0) {
                    LOGGER.info(strRes.getString("no.changes"));
                }
            }
        }

        LOGGER.info("");
        LOGGER.info(strRes.getString("summary"));
        LOGGER.info(MessageFormat.format(strRes.getString("total.selection.0.in.1.files.and.2.folders"), BytesToSize.format(estimationSummary.getSelectedSize()), estimationSummary.getSelectedItemCount(), estimationSummary.getSelectedNodeCount()));

        // Integer rate: 10,000 bytes over 4 seconds gives 2,500 per second; with zero or negative
        // elapsed seconds the whole transferred size is reported as the rate, avoiding division by
        // zero.
        long bytesPerSecond = elapsedTimeInSeconds > 0 ? summary.getTransferredSize() / elapsedTimeInSeconds : summary.getTransferredSize();

        // Elapsed seconds are narrowed to int for the formatter.
        LOGGER.info(MessageFormat.format(strRes.getString("transmitted.0.in.1.at.2.s"), BytesToSize.format(summary.getTransferredSize()), elapsedTimeFormatter.format((int) elapsedTimeInSeconds), BytesToSize.format(bytesPerSecond)));

        stagedBackupLogger.logDedupeSaving(summary);

        logMetrics(summary);

        // The status text logged here is also stored as the message of the returned summary.
        String message = logBackupStatus(issueSummary, summary, stagedBackupLogger);

        // The returned summary merges finalization results with processing results, sorted by
        // mount point, so it differs from the processing-only summary used for the report above.
        List<BackupResult> backupResults = Lists.newArrayList();
        backupResults.addAll(result.get(TaskProgressStage.FINALIZATION));
        backupResults.addAll(processingBackupResults);
        backupResults.sort(Comparator.comparing(BackupResult::getMountPoint));
        BackupSummary backupSummary = new BackupSummary(backupResults);
        backupSummary.setMessage(message);
        return backupSummary;
    }

    /**
     * Error and warning counts are summed over the processing summary, the staged logger and the
     * issue summary, where errors include fatal issues; for example 0 errors with 2 warnings gives
     * completed.with.warnings, and 1 error with 0 warnings gives completed.with.errors.
     */
    private String logBackupStatus(IssueSummary issueSummary, BackupSummary summary, StagedBackupLogger stagedBackupLogger) {
        String message;
        if (summary.getErrorCount() + stagedBackupLogger.getErrorCount() + issueSummary.getErrorAndFatalCount() == 0) {
            if (summary.getWarningCount() + stagedBackupLogger.getWarningCount() + issueSummary.getWarningCount() == 0) {
                message = strRes.getString("successful");
            } else {
                message = strRes.getString("completed.with.warnings");
            }
        } else if (summary.getWarningCount() + stagedBackupLogger.getWarningCount() + issueSummary.getWarningCount() == 0) {
            message = strRes.getString("completed.with.errors");
        } else {
            message = strRes.getString("completed.with.warnings.and.errors");
        }

        LOGGER.info(strRes.format("backup.status", message));
        return message;
    }

    /**
     * Debug-only dump of each processing mount's metrics, ordered by metric key.
     */
    private void logMetrics(BackupSummary summary) {
        summary.getMountResults().forEach(result -> {
            LOGGER.debug(String.format("Metrics for '%s'", result.getMountPoint().getDisplayName()));
            result.getMetrics()
                    .entrySet()
                    .stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .forEach(entry -> LOGGER.debug(String.format("%s : %s", entry.getKey(), entry.getValue())));
        });
    }
}
