package com.jalvelio.backup.calculator;

public class BackupCalculatorExecutorFactory {
}
