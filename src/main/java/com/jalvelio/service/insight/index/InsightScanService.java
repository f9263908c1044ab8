package com.jalvelio.service.insight.index;

/**
 * Tells whether insight scans may run.
 */
public interface InsightScanService {
    boolean isEnabled();
}
