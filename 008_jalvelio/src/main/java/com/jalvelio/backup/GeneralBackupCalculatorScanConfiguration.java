package com.jalvelio.backup;

public class GeneralBackupCalculatorScanConfiguration {
}
