/*
 * Builds an AnalysisTaskSummary from the mount results and logs a block for each mount, then an
 * overall block, with all text looked up by string key. It returns the summary to the caller.
 * getStatus reduces scan errors and issue counts to one of four status strings, and the last log
 * line uses it.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;

import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the results and summary of a scan analysis; the task's summary log takes this class's
 * logger.
 */
public class ScanAnalysisTaskResultsLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanAnalysisTaskResultsLogger.class);
    private final StringResource strRes;

    public ScanAnalysisTaskResultsLogger(StringResource strRes) {
        this.strRes = strRes;
    }

    public AnalysisTaskSummary logResults(List<ScanAnalysisMountResult> results, IssueSummary issueSummary) {
        AnalysisTaskSummary summary = new AnalysisTaskSummary(results);
        // Logged at error level ahead of the results, and only when at least one mount reported a
        // scan error.
        if (summary.getErrorCount() > 0) {
            LOGGER.error(strRes.getString("analysis.summary.errors.encountered"));
        }
        LOGGER.info("");
        LOGGER.info(strRes.getString("results"));
        for (ScanAnalysisMountResult mountResult : results) {
            LOGGER.info(strRes.getString("mount"), mountResult.getMountPoint().getDisplayName());
            // The first format argument is the item count and the second is the size as
            // BytesToSize formats it.
            LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.total.files.0.1"),
                    mountResult.getTotal().getItemCount(), BytesToSize.format(mountResult.getTotal().getTotalSize())));
            LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.selected.files.0.1"),
                    mountResult.getSelected().getItemCount(), BytesToSize.format(mountResult.getSelected().getTotalSize())));
            // The per-mount figure is the mount's scan error count only; issues are added only in
            // getStatus.
            LOGGER.info(MessageFormat.format(strRes.getString("errors.0"), mountResult.getTotal().getErrorCount()));
        }
        LOGGER.info("");
        LOGGER.info(strRes.getString("summary"));
        LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.files.0.1"), summary.getTotalScannedItemCount(),
                BytesToSize.format(summary.getTotalScannedSize())));
        LOGGER.info(MessageFormat.format(strRes.getString("errors.0"), summary.getErrorCount()));
        LOGGER.info(MessageFormat.format(strRes.getString("analysis.status.0"), getStatus(issueSummary, summary)));
        return summary;
    }

    /**
     * Errors are the mounts' scan errors plus the error and fatal issues; warnings come only from
     * issues.
     */
    public String getStatus(IssueSummary issueSummary, AnalysisTaskSummary summary) {
        // For example, 2 scan errors and no issues give errors=true. With 1 warning issue as well,
        // the result is "completed.with.warnings.and.errors".
        boolean errors = summary.getErrorCount() + issueSummary.getErrorAndFatalCount() > 0;
        boolean warnings = issueSummary.getWarningCount() > 0;
        // With no errors the key is "successful" or "completed.with.warnings", depending only on
        // the warning count.
        if (!errors) {
            return strRes.getString(warnings ? "completed.with.warnings" : "successful");
        }
        return strRes.getString(warnings ? "completed.with.warnings.and.errors" : "completed.with.errors");
    }
}
