package com.jalvelio.agentframework.backup.ana;

import java.util.Iterator;

/**
 * Warnings and errors gathered while analysing a backup, counted by message key.
 */
public interface BackupAnalysisI {
    void addWarning(String key);

    void addException(String key);

    boolean hasWarnings();

    Iterator<String> getWarningKeys();

    boolean hasExceptions();

    Iterator<String> getExceptionKeys();

    /** Records the warning or error that a native error code stands for. */
    void translateError(int error);

    int getWarningCount(String key);

    int getExceptionCount(String key);
}
