package com.jalvelio.backup.payload;

public class SymlinkTargetNotInBackupSelectionSetException extends Exception {
}
