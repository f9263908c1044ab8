/*
 * Counts a sequence of issues by level in one pass and keeps the three counts. The object cannot
 * be changed afterwards and is made only through summarize.
 */
package com.jalvelio.common.issue;

/**
 * Counts of issues by level.
 */
public final class IssueSummary {

    private final int warningCount;
    private final int errorCount;
    private final int fatalCount;

    private IssueSummary(int warningCount, int errorCount, int fatalCount) {
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        this.fatalCount = fatalCount;
    }

    /**
     * Any Iterable works; an empty one gives zero for all three counts.
     */
    public static IssueSummary summarize(Iterable<Issue> issues) {
        int warnings = 0;
        int errors = 0;
        int fatals = 0;
        for (Issue issue : issues) {
            switch (issue.getLevel()) {
                case warning:
                    warnings++;
                    break;
                case error:
                    errors++;
                    break;
                // Level has exactly three values, so default counts fatal. For example, warning,
                // error, fatal, fatal gives counts of 1, 1 and 2.
                default:
                    fatals++;
                    break;
            }
        }
        return new IssueSummary(warnings, errors, fatals);
    }

    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getFatalCount() {
        return fatalCount;
    }

    /**
     * For example, 1 error and 2 fatals give 3; warnings are left out.
     */
    public int getErrorAndFatalCount() {
        return errorCount + fatalCount;
    }
}
