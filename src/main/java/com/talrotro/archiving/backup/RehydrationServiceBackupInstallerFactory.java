/*
 * Creates a backup installer for a setting store, a full-system-backup flag and a cancellation
 * token.
 */
package com.talrotro.archiving.backup;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.settings.SettingStore;

public interface RehydrationServiceBackupInstallerFactory {

    RehydrationServiceBackupInstaller create(SettingStore settingStore, boolean fullSystemBackup,
                                             CancellationToken cancellationToken);
}
