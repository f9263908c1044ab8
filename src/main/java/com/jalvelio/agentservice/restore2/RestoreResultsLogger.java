/*
 * Writes a human-readable restore report to the log and returns the matching RestoreSummary.
 * Results are first sorted by mount point path. Each mount then gets a line only for non-zero
 * restored, warning or error counts, under headers that print lazily through RunOnce. Totals,
 * throughput and an overall status line follow. The status combines the summary's counts with
 * those of the separate issue summary.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.format.ElapsedTimeFormatter;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.restore.RestoreResult;
import com.jalvelio.restore.RestoreSummary;
import com.google.common.base.Joiner;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RestoreResultsLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreResultsLogger.class);

    private final Joiner joiner;
    private final StringResource strRes;
    private final ElapsedTimeFormatter elapsedTimeFormatter;


    RestoreResultsLogger(Joiner joiner, StringResource strRes) {
        this.joiner = joiner;
        this.strRes = strRes;
        this.elapsedTimeFormatter = new ElapsedTimeFormatter();
    }

    RestoreSummary logResults(long elapsedTimeInSeconds, List<RestoreResult> restoreResults, IssueSummary issueSummary) {
        // Sorts the caller's list in place, so the caller sees the new order too. The summary
        // below is built from this sorted list.
        restoreResults.sort(Comparator.comparing(result -> result.getMountPoint().getFullPath(joiner)));
        RestoreSummary summary = new RestoreSummary(restoreResults);

        // Printed at most once, and only when some mount has something to report. If every mount
        // is empty, the results header never appears.
        Runnable resultsHeader = new RunOnce(() ->{
            LOGGER.info("");
            LOGGER.info(strRes.getString("results"));
        });

        for (RestoreResult mountResult : restoreResults) {
            // A new header per mount. Whichever of the three checks fires first prints it, and the
            // others then skip it. A mount with nothing to report prints nothing.
            Runnable mountHeader = new RunOnce(() ->{
                resultsHeader.run();
                LOGGER.info(strRes.format("mount", mountResult.getMountPoint().getFullPath(joiner)));
            });
            // Links count as restored entries, so 3 items plus 2 links logs 5.
            long restoreCount = mountResult.getItemCount() + mountResult.getLinkCount();
            if (restoreCount > 0) {
                mountHeader.run();

                LOGGER.info(MessageFormat.format(strRes.getString("restored.files.0.1"),
                                                 restoreCount,
                                                 BytesToSize.format(mountResult.getSize())));
            }
            if (mountResult.getWarningCount() > 0) {
                mountHeader.run();
                LOGGER.info(MessageFormat.format(strRes.getString("warnings.0"),
                                                 mountResult.getWarningCount()));
            }
            if (mountResult.getErrorCount() > 0) {
                mountHeader.run();
                LOGGER.info(MessageFormat.format(strRes.getString("errors.0"),
                                                 mountResult.getErrorCount()));
            }
        }

        LOGGER.info("");
        LOGGER.info(strRes.getString("summary"));

        if (summary.getRestoredItemCount() > 0 || summary.getRestoredNodeCount() > 0) {
            LOGGER.info(MessageFormat.format(strRes.getString("restored.0.in.1.files.and.2.folders"),
                                             BytesToSize.format(summary.getRestoredSize()),
                                             summary.getRestoredItemCount(),
                                             summary.getRestoredNodeCount()));
        }
        if (summary.getSkippedItemCount() > 0) {
            LOGGER.info(MessageFormat.format(strRes.getString("skipped.files.0.1"),
                                             summary.getSkippedItemCount(),
                                             BytesToSize.format(summary.getSkippedSize())));
        }
        if (summary.getWarningCount() > 0) {
            LOGGER.info(MessageFormat.format(strRes.getString("total.warnings.0"),
                                             summary.getWarningCount()));
        }
        if (summary.getErrorCount() > 0) {
            LOGGER.info(MessageFormat.format(strRes.getString("total.errors.0"),
                                             summary.getErrorCount()));
        }
        // Integer division truncates, so 1000 bytes over 4 s gives 250 and 1000 over 3 s gives
        // 333. With zero elapsed seconds, the whole received size is reported to avoid dividing by
        // zero.
        long bytesPerSecond = (elapsedTimeInSeconds > 0) ? (summary.getReceivedSize() / elapsedTimeInSeconds) : summary.getReceivedSize();
        LOGGER.info(MessageFormat.format(strRes.getString("received.0.in.1.at.2.s"),
                                         BytesToSize.format(summary.getReceivedSize()),
                                         elapsedTimeFormatter.format((int) elapsedTimeInSeconds),
                                         BytesToSize.format(bytesPerSecond)));

        String message;
        // Errors and fatal issues from the issue summary count alongside restore errors. With 0
        // restore errors, 1 fatal issue and 0 warnings, the result is completed.with.errors.
        if (summary.getErrorCount() + issueSummary.getErrorAndFatalCount() == 0) {
            if (summary.getWarningCount() + issueSummary.getWarningCount() == 0) {
                message = strRes.getString("successful");
            } else {
                message = strRes.getString("completed.with.warnings");
            }
        } else {
            if (summary.getWarningCount() + issueSummary.getWarningCount() == 0) {
                message = strRes.getString("completed.with.errors");
            } else {
                message = strRes.getString("completed.with.warnings.and.errors");
            }
        }
        String taskStatus = strRes.format("restore.status", message);
        LOGGER.info(taskStatus);

        // The returned summary carries the formatted status line, not the bare outcome word.
        summary.setMessage(taskStatus);

        return summary;
    }

    /**
     * Wraps a runnable so that it executes on the first run call and does nothing after that.
     */
    private static class RunOnce implements Runnable {
        private Runnable delegate;

        private RunOnce(Runnable delegate) {
            this.delegate = delegate;
        }

        @Override
        public void run() {
            if(delegate == null) {
                return;
            }
            delegate.run();
            // Cleared only after the delegate returns normally. If the delegate throws, a later
            // call runs it again.
            delegate = null;
        }
    }
}
