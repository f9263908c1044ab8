package com.jalvelio.backup;

public class BackupSelectionSpecFactory {
}
