package com.jalvelio.backup.statistics;

public enum BackupPerformance {
    ;
}
