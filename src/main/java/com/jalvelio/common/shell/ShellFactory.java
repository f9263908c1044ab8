/*
 * Builds Shells that all share the one StringResource given at construction, so callers supply
 * only the log prefix and any optional settings.
 */
package com.jalvelio.common.shell;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * Makes {@link Shell}s.
 */
public class ShellFactory {

    private final StringResource strRes;

    public ShellFactory(StringResource strRes) {
        this.strRes = checkNotNull(strRes, "strRes");
    }

    public Shell createShell(String logPrefix) {
        // No argument is masked; the shell has no working directory and drops the issues it meets.
        return createShell(logPrefix, Collections.emptySet());
    }

    public Shell createShell(String logPrefix, Set<String> maskProperties) {
        return new Shell(strRes, logPrefix, maskProperties);
    }

    public Shell createShell(String logPrefix, File workingDirectory, IssueHandler issueHandler, Set<String> maskProperties) {
        return new Shell(strRes, logPrefix, workingDirectory, issueHandler, maskProperties);
    }

    /** Waits between polls of a running process. */
    public void waitProcess(long millis) throws InterruptedException {
        // Sleeps the calling thread; an interrupt ends the wait with InterruptedException.
        Thread.sleep(millis);
    }
}
