/*
 * Writes a rollup's results to the log through localized strings and returns the
 * LocalCopyRollupSummary that totals them. logResults logs per-mount lines, then a totals section
 * when a rollup was needed, then an overall status that also weighs the issues counted in the
 * IssueSummary.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.common.issue.IssueSummary;

import java.io.File;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalCopyRollupResultsLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRollupResultsLogger.class);

    private final StringResource strRes;
    private final ElapsedTimeFormatter elapsedTimeFormatter;

    LocalCopyRollupResultsLogger(StringResource strRes) {
        this.strRes = strRes;
        this.elapsedTimeFormatter = new ElapsedTimeFormatter();
    }

    LocalCopyRollupSummary logResults(boolean localCopyRollupNeeded, LocalCopyRollupResult result, long elapsedTimeInSeconds, IssueSummary issueSummary) {
        LocalCopyRollupSummary summary = new LocalCopyRollupSummary(result);
        // Only item errors from the mount results trigger this line; errors in the issue summary
        // do not.
        if (summary.anyErrors()) {
            LOGGER.error(this.strRes.getString("localcopy.rollup.errors.encountered"));
        }
        LOGGER.info("");
        LOGGER.info(this.strRes.getString("results"));
        for (RollupMountResult mountResult : summary.getMounts()) {
            LOGGER.info(this.strRes.format("mount", new Object[]{mountResult.getPath().getDisplayPath(File.separator)}));
            int itemCount = mountResult.getCompletedItemCount();
            // Per-mount completed and error lines appear only when their count is above zero.
            if (itemCount > 0) {
                LOGGER.info(MessageFormat.format(this.strRes.getString("localcopy.rollup.summary.files.0.1"), itemCount, BytesToSize.format(mountResult.getCompletedTotalSize())));
            }
            if ((itemCount = mountResult.getErrorItemCount()) > 0) {
                LOGGER.info(MessageFormat.format(this.strRes.getString("errors.0"), itemCount));
            }
        }
        LOGGER.info("");
        LOGGER.info(this.strRes.getString("summary"));
        if (localCopyRollupNeeded) {
            LOGGER.info(MessageFormat.format(this.strRes.getString("localcopy.rollup.summary.files.0.1"), summary.getTotalCompletedItemCount(), BytesToSize.format(summary.getTotalCompletedSize())));
            LOGGER.info(MessageFormat.format(this.strRes.getString("errors.0"), summary.getTotalErrorItemCount()));
            // A zero elapsed time uses the total size as the rate, which avoids dividing by zero;
            // for example, 300 MB in 60 seconds gives 5 MB per second.
            long bytesPerSecond = elapsedTimeInSeconds > 0L ? summary.getTotalCompletedSize() / elapsedTimeInSeconds : summary.getTotalCompletedSize();
            // The elapsed seconds are narrowed to int for the formatter.
            LOGGER.info(MessageFormat.format(this.strRes.getString("localcopy.rollup.processed.0.in.1.at.2.s"), BytesToSize.format(summary.getTotalCompletedSize()), this.elapsedTimeFormatter.format((int)elapsedTimeInSeconds), BytesToSize.format(bytesPerSecond)));
        } else {
            LOGGER.info(this.strRes.getString("localcopy.rollup.no.need"));
        }
        String status;
        // Item errors and error or fatal issues count together. No errors and no warnings gives
        // successful, warnings alone give completed with warnings, errors alone give completed
        // with errors, and both give the combined message. For example, 2 failed items and 0
        // warnings give completed with errors.
        if (summary.getTotalErrorItemCount() + issueSummary.getErrorAndFatalCount() == 0) {
            if (issueSummary.getWarningCount() == 0) {
                status = this.strRes.getString("successful");
            } else {
                status = this.strRes.getString("completed.with.warnings");
            }
        } else {
            status = issueSummary.getWarningCount() == 0 ? this.strRes.getString("completed.with.errors") : this.strRes.getString("completed.with.warnings.and.errors");
        }
        LOGGER.info(MessageFormat.format(this.strRes.getString("localcopy.rollup.status.0"), status));
        return summary;
    }
}
