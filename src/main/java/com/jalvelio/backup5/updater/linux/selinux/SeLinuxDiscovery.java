package com.jalvelio.backup5.updater.linux.selinux;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Interface for objects capable of detecting a Linux system capable of running SELinux.
 */
public interface SeLinuxDiscovery {

    /**
     * @return true when SELinux is present (and can be used), false otherwise.
     * @throws IOException When checking whether SELinux is present fails
     */
    boolean isPresent() throws IOException;

    /**
     * @return An optional path to the {@code restorecon} utility upon success.
     * <p/>
     * Note that this method may return a valid path even when SELinux is not running.
     * The purpose of this method is solely to determine whether commands part of the
     * {@code policycoreutils} package or dependencies are present. For determining whether
     * SELinux is actually running, use {@link #isPresent()} instead.
     * @throws IOException When checking whether SELinux is present fails
     */
    Optional<Path> getRestoreCon() throws IOException;
}
