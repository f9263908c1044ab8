/*
 * Holds the settings and services needed to build SystemInfoProviderService instances that share
 * one temp folder under the application storage path. Each getSystemInfoProvider call prepares the
 * folder and reads the timeout setting afresh, so a changed setting applies to the next provider,
 * and close deletes the files left in that folder.
 */
package com.jalvelio.service.system;

import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.service.script.Powershell;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupSystemInfoTimeoutSetting;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which gives access to a disposable system information provider.
 * The temp files it uses are cleaned up on close.
 */
public class SystemInfoService implements AutoCloseable {
    private static final String TEMP_DIR = "temp";
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoService.class);

    private final FileService fileService;
    private final StringResource strRes;
    private final Powershell powershell;
    private final ShellFactory shellFactory;

	private final Path tempLocation;
	private final BackupSystemInfoTimeoutSetting backupSystemInfoTimeoutSetting;
	private final SettingStore settingStore;

    SystemInfoService(
        final ApplicationStoragePath applicationStoragePath,
        final FileService fileService,
        final StringResource strRes,
        final Powershell powershell,
        final ShellFactory shellFactory,
		final BackupSystemInfoTimeoutSetting backupSystemInfoTimeoutSetting,
		final SettingStore settingStore) {
	    this.fileService = fileService;
	    this.strRes = strRes;
	    this.powershell = powershell;
	    this.shellFactory = shellFactory;

        // Resolved once and made absolute, so every provider and the cleanup in close act on the
        // same folder whatever the working directory later is.
        tempLocation = applicationStoragePath.getPath().resolve(TEMP_DIR).toAbsolutePath();
		this.backupSystemInfoTimeoutSetting = backupSystemInfoTimeoutSetting;
		this.settingStore = settingStore;
    }

    public SystemInfoProvider getSystemInfoProvider(final CancellationToken cancellationToken,
                                                    final TelemetrySession telemetrySession) {
        try {
            fileService.createDirectories(tempLocation);
        } catch (IOException ex) {
            LOGGER.error("system.info.prepare.error", ex);
            // Callers receive the disabled provider rather than an exception when the folder
            // cannot be prepared, so they need no error handling of their own.
            return SystemInfoProvider.DISABLED;
        }

        // The setting value is taken as milliseconds, and it is read on every call rather than
        // once in the constructor.
        final Duration timeoutDuration = Duration.ofMillis(backupSystemInfoTimeoutSetting.getValue(settingStore));

        return new SystemInfoProviderService( shellFactory, strRes, powershell, cancellationToken,
			fileService, tempLocation, timeoutDuration, telemetrySession);
    }

    /**
     * Deletes the files in the temp location containing the SystemInfoProvider's output.
     */
    @Override
    public void close() {
        // Uses CancellationToken.DISABLED because close receives no token from a caller.
        fileService.deleteFiles(tempLocation, strRes, CancellationToken.DISABLED);
    }
}
