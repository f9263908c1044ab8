package com.jalvelio.backup.calculator;

public class WindowsBackupCalculator {
}
