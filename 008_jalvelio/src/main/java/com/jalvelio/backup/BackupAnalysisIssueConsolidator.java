package com.jalvelio.backup;

public class BackupAnalysisIssueConsolidator {
}
