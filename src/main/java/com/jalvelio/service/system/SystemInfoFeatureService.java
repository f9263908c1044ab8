package com.jalvelio.service.system;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.nio.file.Path;

/**
 * Gathers the host's system information for a backup.
 */
public interface SystemInfoFeatureService {

    boolean isEnabled(SettingStore backupSettings);

    /**
     * Writes each section of the system information to its own file in basePath.
     */
    void writeSystemInfo(Path basePath, CancellationToken cancellationToken, TelemetrySession telemetrySession);
}
