package com.jalvelio.backup;

/**
 * Gathers the issues that analysing a backup's selection raises, so that repeated ones are
 * reported once. The backup configuration hands it to the snapshot output factory.
 */
public class BackupAnalysisIssueConsolidator {
}
