/*
 * Writes a readable report of an analysis to the log and returns the totals that decide the
 * outcome event. It logs one block per mount, then overall totals with protected percentages, then
 * a final status line. The status follows the same rule as the outcome event in AnalysisTask:
 * calculator errors plus error and fatal issues, weighed against warning issues.
 */
package com.jalvelio.service.analysis;

import com.jalvelio.analysis.AnalysisMountResult;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.common.issue.IssueSummary;
import com.google.common.base.Joiner;
import com.google.common.math.LongMath;

import java.io.File;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log the summary and results from an analysis.
 */
public class AnalysisTaskResultsLogger {
  private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisTaskResultsLogger.class);
  private final StringResource strRes;

  public AnalysisTaskResultsLogger(
      final StringResource strRes
  ) {
    this.strRes = strRes;
  }

  public AnalysisTaskSummary logResults(
      final List<AnalysisMountResult> result,
      final IssueSummary issueSummary
  ) {
    AnalysisTaskSummary summary = new AnalysisTaskSummary(result);

    if (summary.anyErrors()) {
      LOGGER.error(strRes.getString("analysis.summary.errors.encountered"));
    }

    LOGGER.info("");
    LOGGER.info(strRes.getString("results"));
    for (AnalysisMountResult mountResult : summary.getMounts()) {
      // The mount resource text is used as an SLF4J pattern rather than through MessageFormat, so
      // it needs a {} placeholder for the path. The path is joined with the platform file
      // separator.
      LOGGER.info(strRes.getString("mount"), mountResult.getMountPoint().getFullPath(Joiner.on(File.separator)));
      LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.total.files.0.1"), mountResult.getTotal().getItemCount(), BytesToSize.format(mountResult.getTotal().getTotalSize())));
      LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.excluded.by.system.files.0.1"), mountResult.getExcludedBySystem().getItemCount(), BytesToSize.format(mountResult.getExcludedBySystem().getTotalSize())));
      LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.selected.files.0.1"), mountResult.getSelected().getItemCount(), BytesToSize.format(mountResult.getSelected().getTotalSize())));
      LOGGER.info(MessageFormat.format(strRes.getString("errors.0"), mountResult.getTotal().getErrorCount()));
    }

    LOGGER.info("");
    LOGGER.info(strRes.getString("summary"));
    LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.files.0.1"), summary.getItemCount(), BytesToSize.format(summary.getTotalSize())));
    // Percentages count only items not excluded by the system. Example: 200 items, 50 excluded and
    // 45 selected give 4500 / 150 = 30 percent, rounded down. The check skips the line when
    // nothing remains, since LongMath.divide throws on a zero divisor.
    int notExcludedItemCount = summary.getItemCount() - summary.getExcludedBySystemItemCount();
    if (notExcludedItemCount > 0) {
      long percent = LongMath.divide(summary.getSelectedItemCount() * 100, notExcludedItemCount, RoundingMode.FLOOR);
      LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.protected.files.0.1.2"), percent, summary.getSelectedItemCount(), notExcludedItemCount));
    }
    // Sizes follow the same rule in bytes: rounded down, and the line is skipped when the
    // remaining size is zero or less.
    long notExcludedTotalSize = summary.getTotalSize() - summary.getExcludedBySystemTotalSize();
    if (notExcludedTotalSize > 0) {
      long percent = LongMath.divide(summary.getSelectedTotalSize() * 100, notExcludedTotalSize, RoundingMode.FLOOR);
      LOGGER.info(MessageFormat.format(strRes.getString("analysis.summary.protected.size.0.1.2"), percent, BytesToSize.format(summary.getSelectedTotalSize()), BytesToSize.format(notExcludedTotalSize)));
    }
    LOGGER.info(MessageFormat.format(strRes.getString("errors.0"), summary.getErrorCount()));
    String status;
    // Example: 1 calculator error and 2 warning issues gives the completed with warnings and
    // errors status.
    if ((summary.getErrorCount() + issueSummary.getErrorAndFatalCount()) == 0) {
      if (issueSummary.getWarningCount() == 0) {
        status = strRes.getString("successful");
      } else {
        status = strRes.getString("completed.with.warnings");
      }
    } else if (issueSummary.getWarningCount() == 0) {
      status = strRes.getString("completed.with.errors");
    } else {
      status = strRes.getString("completed.with.warnings.and.errors");
    }
    LOGGER.info(MessageFormat.format(strRes.getString("analysis.status.0"), status));
    return summary;
  }
}
