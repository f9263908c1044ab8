package com.jalvelio.scan;

/**
 * Builds the file selection of a scan from the account's settings for the given volumes.
 */
public interface FileSelectionModelEditorFunction extends ScanSelectionModelEditorFunction {
}
