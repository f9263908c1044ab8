package com.jalvelio.backup.calculator;

public class BackupCalculatorExecutor {
}
