/*
 * Logs how much data deduplication saved in a staged backup and reports error, warning and
 * selection-error state, all drawn from the hashing stage's summary. The factory builds one logger
 * per results map. logDedupeSaving then combines that summary with a processing-stage summary
 * supplied by the caller.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.BackupSummary;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.dto.tasks.TaskProgressStage;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StagedBackupLoggerImpl implements StagedBackupLogger{
    private static final Logger LOGGER = LoggerFactory.getLogger(StagedBackupLoggerImpl.class);

    private final StringResource strRes;

    /**
     * Built once in the constructor; each getter reads from it.
     */
    private BackupSummary hashingBackupSummary;

    StagedBackupLoggerImpl(StringResource strRes,
                           Map<TaskProgressStage, List<BackupResult>> results) {
        this.strRes = strRes;
        // Only the HASHING entry of the map is used; the other stages are ignored.
        this.hashingBackupSummary = new BackupSummary(results.get(TaskProgressStage.HASHING));
    }

    @Override
    public void logDedupeSaving(BackupSummary processingBackupSummary) {
        // Deduplicated bytes are the processed bytes that were neither unchanged nor counted as
        // missing primaries during processing. For example, 1000 processed, 400 unchanged and 100
        // missing gives 500.
        long totalDedupeSize = hashingBackupSummary.getProcessedSize()
                - hashingBackupSummary.getUnchangedProcessedSize()
                - processingBackupSummary.getTotalPrimaryMissingSize();

        // The file count also leaves out meta items and embedded items: 10 processed, 4 unchanged,
        // 1 meta, 2 missing and 1 embedded gives 2.
        long totalDedupeFiles = hashingBackupSummary.getProcessedCount()
                - hashingBackupSummary.getUnchangedProcessedCount()
                - hashingBackupSummary.getMetaItemCount()
                - processingBackupSummary.getTotalPrimaryMissingCount()
                - processingBackupSummary.getEmbeddedItemCount();

        // If either total is not positive, both are zeroed, so the log shows neither a negative
        // value nor a size without a matching file count.
        if (totalDedupeSize <= 0 || totalDedupeFiles <= 0) {
            totalDedupeSize = 0;
            totalDedupeFiles = 0;
        }
        LOGGER.info(MessageFormat.format(strRes.getString("deduplicated.0.in.1"), BytesToSize.format(totalDedupeSize),
                totalDedupeFiles));
    }

    @Override
    public int getErrorCount() {
        return hashingBackupSummary.getErrorCount();
    }

    @Override
    public int getWarningCount() {
        return hashingBackupSummary.getWarningCount();
    }

    @Override
    public boolean anySelectionErrors() {
        return hashingBackupSummary.anySelectionErrors();
    }
}
