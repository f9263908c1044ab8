/*
 * Contract for one dump provider. DumpServiceRegistry filters providers by isSupported, then
 * isEnabled, then isReady, and dump returns a Dump for one backup. The longer dump overload by
 * default drops the telemetry session, requested sources and file redirect tracker and calls the
 * shorter form, so a provider only has to implement the shorter one.
 */
package com.jalvelio.dump;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface DumpService {
	boolean isSupported();

	boolean isEnabled(SettingStore settings);

	boolean isReady(StringResource strRes, SettingStore settings, IssueHandler problems);

	Dump dump(StringResource strRes, SettingStore settings, StorageSystem storage, CancellationToken cancellationToken, IssueHandler problems, Set<MetaDataItem> reportItems, BackupDate backupDate, Optional<BackupDate> previousBackupDate);

	/**
	 * The backup task's form. Services that need neither telemetry, the requested sources nor the
	 * file redirects keep to the form above, which gets the previous backup's date.
	 */
	default Dump dump(StringResource strRes, SettingStore settings, StorageSystem storage, CancellationToken cancellationToken, TelemetrySession telemetrySession, IssueHandler problems, Set<MetaDataItem> reportItems, BackupDate backupDate, Optional<BackupInfo> previousBackupInfo, Map<String, String> requestedSources, FileRedirectTracker fileRedirectTracker) {
		// Turns the previous backup descriptor's instant into a BackupDate; when there was no
		// previous backup the Optional stays empty.
		return dump(strRes, settings, storage, cancellationToken, problems, reportItems, backupDate,
				previousBackupInfo.map(info -> BackupDate.fromInstant(info.getDescriptor().getDate())));
	}

	String status(StringResource strRes);
}
