/*
 * Declares how the list of stored backups is fetched from a remote storage platform, in sorted
 * order, for given settings and account credentials. The short form delegates to the full one with
 * UUID filtering turned off.
 */
package com.jalvelio.service.storedbackups;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.List;

public interface RemoteBackupsListProvider {
    /**
     * Passes filterInvalidUuids as false, so callers of this form get every backup the
     * implementation returns, with no UUID filtering.
     */
    default List<StoragePlatformBackupInfo> getRemoteSortedBackups(SettingStore settingStore, AccountCredentials cred, CancellationToken cancellationToken) throws StoragePlatformException, IOException {
        return getRemoteSortedBackups(settingStore, cred, cancellationToken, false);
    }

    List<StoragePlatformBackupInfo> getRemoteSortedBackups(SettingStore settingStore, AccountCredentials cred, CancellationToken cancellationToken, boolean filterInvalidUuids) throws StoragePlatformException, IOException;
}
