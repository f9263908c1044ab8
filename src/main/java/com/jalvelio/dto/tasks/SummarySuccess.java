/*
 * Result of a summary task: the summary as LogContent, on top of the inherited start time and
 * duration.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.dto.log.LogContent;

public class SummarySuccess extends TaskSuccessResult {
    private LogContent summary;

    public LogContent getSummary() {
        return summary;
    }

    public void setSummary(LogContent summary) {
        this.summary = summary;
    }
}
