package com.jalvelio.backup5.updater.linux.selinux;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Control to handle housekeeping tasks for SELinux.
 */
public interface SeLinuxControl {

    /**
     * Restore SELinux security contexts on the specified entries.
     * When SELinux is not present this call returns immediately.
     * <p/>
     * Note that {@code restorecon} may log entries (via the passed in {@link Logger} instance), and
     * will also throw an exception when invoking {@code restorecon} failed.
     * If it's clear on behalf of the caller that not enforcing the restore of security contexts
     * should not lead to an unstable system, the invokation should be wrapped in a try/catch with
     * only logging in case an exeption is thrown.
     *
     * @param entries Entries for which to restore security contexts
     * @throws IOException          Thrown when restoring security contexts failed.
     *                              {@link IOException#getCause()} will provide more details.
     * @throws InterruptedException Restoring security contexts was interrupted
     */
    void restoreSecurityContexts(List<Path> entries) throws IOException, InterruptedException;
}
