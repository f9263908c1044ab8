package com.jalvelio.ui.log;

/**
 * The log view's stored choice between full logs and summaries.
 */
public interface LogSettings {

    boolean isSummaryShown();

    void setSummaryShown(boolean summaryShown);
}
