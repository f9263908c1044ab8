package com.jalvelio.systemstate;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.service.config.conditions.NotWindowsCondition;
import com.jalvelio.service.config.conditions.WindowsCondition;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Removes what earlier system state backups and restores left behind on the host.
 */
public interface SystemStateCleanupService {

    void cleanup();

    /**
     * Hosts other than Windows have no system state, so nothing is ever left to remove.
     */
    @Component
    @Conditional(NotWindowsCondition.class)
    class NoSystemState implements SystemStateCleanupService {
        private static final Logger LOGGER = LoggerFactory.getLogger(NoSystemState.class);

        @Override
        public void cleanup() {
            LOGGER.debug("No system state on this host; nothing to clean up");
        }
    }

    /**
     * A system state restore has Windows swap the SOFTWARE and SYSTEM hives at the next restart
     * (SystemStateRestoreRegistryService): beside the hives in %SystemRoot%\System32\config it
     * leaves "HIVE_restoreId.new", taken up at the restart, and "HIVE_restoreId.old", the hive it
     * replaced. These are removed here; the files of a restore still waiting for its restart are in
     * use by Windows, so they stay until a cleanup after it.
     */
    @Component
    @Conditional(WindowsCondition.class)
    class WindowsSystemState implements SystemStateCleanupService {
        private static final Logger LOGGER = LoggerFactory.getLogger(WindowsSystemState.class);
        private static final Pattern RESTORE_HIVE_FILE =
                Pattern.compile("(SOFTWARE|SYSTEM)_[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}\\.(new|old)");

        private final SystemService systemService;
        private final FileService fileService;

        @Autowired
        public WindowsSystemState(SystemService systemService, FileService fileService) {
            this.systemService = systemService;
            this.fileService = fileService;
        }

        @Override
        public void cleanup() {
            Path configDir = Paths.get(systemService.getEnvironmentVariable("SystemRoot"), "System32", "config");
            try (DirectoryStream<Path> files = fileService.newDirectoryStream(configDir,
                    file -> RESTORE_HIVE_FILE.matcher(file.getFileName().toString()).matches())) {
                for (Path file : files) {
                    try {
                        fileService.delete(file);
                        LOGGER.info("Removed {}, left by a system state restore", file);
                    } catch (IOException e) {
                        LOGGER.debug("{} is still in use, kept for a later cleanup", file, e);
                    }
                }
            } catch (IOException e) {
                LOGGER.error("Could not look for system state restore files in {}", configDir, e);
            }
        }
    }
}
