/*
 * Writes a blank separator line, then a localized summary heading and the counts of mounts,
 * warnings and errors, each as its own info line.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.Level;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the summary of an archiving run; the task's summary log takes this class's logger as its
 * footer.
 */
public class ArchivingTaskResultLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivingTaskResultLogger.class);
    private final StringResource strRes;

    ArchivingTaskResultLogger(StringResource strRes) {
        this.strRes = strRes;
    }

    void logResults(int mountCount, List<Issue> issues) {
        // Any issue not at Level.warning counts as an error, so the two counts always add up to
        // the number of issues. For example, 1 warning and 2 other issues log 1 and 2.
        long warnings = issues.stream().filter(issue -> issue.getLevel() == Level.warning).count();
        long errors = issues.stream().filter(issue -> issue.getLevel() != Level.warning).count();
        LOGGER.info("");
        LOGGER.info(strRes.getString("summary"));
        LOGGER.info(strRes.format("stublet.summary.mounts.0", mountCount));
        LOGGER.info(strRes.format("warnings.0", warnings));
        LOGGER.info(strRes.format("errors.0", errors));
    }
}
