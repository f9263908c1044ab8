/*
 * Carries the services and settings a local-copy restore needs: metadata, file, layout and
 * backup-finder services, credentials, a setting store, local-copy functions and the factory that
 * opens backups. Everything except the backup path is fixed at construction. The backup path must
 * be set through `setLocalCopyBackupPath` before `getLocalCopyBackupPath` is called, or that
 * getter throws.
 */
package com.jalvelio.restore.localcopy;

import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.LocalCopyMetadataService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.localcopy.LocalCopyFunctions;
import com.jalvelio.backup.snapshot.LocalCopyOpenBackupFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.file.FileService;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class LocalCopyRestoreConfiguration {
    private final LocalCopyMetadataService localCopyMetadataService;
    private final FileService fileService;
    private final LayoutService layoutService;
    private final BackupFinder backupFinder;
    private final String encryptionKey;
    private final AccountCredentials accountCredentials;
    private final SettingStore settingStore;
    private final LocalCopyFunctions localCopyFunctions;
    private final LocalCopyOpenBackupFactory localCopyOpenBackupFactory;
    /**
     * Non-final and null until the setter runs, so the same configuration can be pointed at a
     * backup folder after it is built.
     */
    private String localCopyBackupPath;

    /**
     * No argument is checked here; nulls are stored and returned as given by the getters.
     */
    public LocalCopyRestoreConfiguration(
            LocalCopyMetadataService localCopyMetadataService,
            FileService fileService,
            LayoutService layoutService,
            BackupFinder backupFinder,
            String encryptionKey,
            AccountCredentials accountCredentials,
            SettingStore settingStore,
            LocalCopyFunctions localCopyFunctions,
            LocalCopyOpenBackupFactory localCopyOpenBackupFactory
    ) {
        this.localCopyMetadataService = localCopyMetadataService;
        this.fileService = fileService;
        this.layoutService = layoutService;
        this.backupFinder = backupFinder;
        this.encryptionKey = encryptionKey;
        this.accountCredentials = accountCredentials;
        this.settingStore = settingStore;
        this.localCopyFunctions = localCopyFunctions;
        this.localCopyOpenBackupFactory = localCopyOpenBackupFactory;
    }

    /**
     * Accepts any value, including null or an empty string; validation happens only when the path
     * is read.
     */
    public void setLocalCopyBackupPath(String localCopyBackupPath) {
        this.localCopyBackupPath = localCopyBackupPath;
    }

    /**
     * Throws `IllegalStateException` if the path was never set or was set to null or `""`. A
     * restore that calls `Paths.get` on this value therefore never receives an empty path.
     */
    public String getLocalCopyBackupPath() {
        Preconditions.checkState(!Strings.isNullOrEmpty(localCopyBackupPath), "LocalCopyBackupPath cannot be empty");
        return localCopyBackupPath;
    }

    public LocalCopyMetadataService getLocalCopyMetadataService() {
        return localCopyMetadataService;
    }

    public FileService getFileService() {
        return fileService;
    }

    public LayoutService getLayoutService() {
        return layoutService;
    }

    public BackupFinder getBackupFinder() {
        return backupFinder;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public AccountCredentials getAccountCredentials() {
        return accountCredentials;
    }

    public SettingStore getSettingStore() {
        return settingStore;
    }

    public LocalCopyFunctions getLocalCopyFunctions() {
        return localCopyFunctions;
    }

    public LocalCopyOpenBackupFactory getLocalCopyOpenBackupFactory() {
        return localCopyOpenBackupFactory;
    }
}
