/*
 * Contract for looking up the backup account and the details of one stored backup. Callers obtain
 * account info first and pass it, along with a date, backup type, connection manager and optional
 * alternate server, to getBackupInfo.
 */
package com.jalvelio.agentservice.backup.stored;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.AccountInfo;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.disk.NetworkConnectionManager;
import com.talrotro.telemetry.TelemetrySession;

import java.time.Instant;
import java.util.Optional;

public interface BackupInfoService {

    Optional<AccountInfo> getAccountInfo();

    Optional<BackupInfo> getBackupInfo(AccountInfo accountInfo, Instant date, StoragePlatformBackupType storagePlatformBackupType, NetworkConnectionManager connectionManager, Optional<String> alternateServer, TelemetrySession telemetrySession);

}
