/*
 * Spring service that holds the nine beans the last-backup workspace restore needs and builds a
 * new LastBackupRestoreWorkspaceService from them on each create() call. Building a service does
 * no restore work; restoring starts only when restoreSettings is called on the returned service.
 */
package com.jalvelio.agentservice.account.settings;

import com.jalvelio.app.VersionService;
import com.jalvelio.backup.BackupMetaDownloadService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.meta.MetaDataServiceRegistry;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.AllowDangerousWorkspaceRestoresSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean factory for LastBackupRestoreWorkspaceService
 */
@Service
public class LastBackupRestoreWorkspaceServiceFactory {
    private final StringResource strRes;
    private final ListBackupsService listBackupsService;
    private final BackupHistoryLocation backupHistoryLocation;
    /**
     * The service reads this one store both for the backup history path and, after a failed
     * restore, for the dangerous-restore flag.
     */
    private final SettingStore settingStore;
    /**
     * The service builds and resolves a fresh resolver from this factory on each restoreSettings
     * call, so credentials are looked up per restore rather than when the factory is created.
     */
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    /**
     * The service passes restored metadata to every service this registry reports as supported;
     * one that throws stops those after it.
     */
    private final MetaDataServiceRegistry metaDataServiceRegistry;
    /**
     * Used to refuse metadata whose version sorts after the running version.
     */
    private final VersionService versionService;
    /**
     * The setting object is passed, not its value, so each service reads the flag at the moment a
     * restore fails.
     */
    private final AllowDangerousWorkspaceRestoresSetting allowDangerousWorkspaceRestoresSetting;
    /**
     * Fetches the metadata map for the chosen backup's date.
     */
    private final BackupMetaDownloadService backupMetaDownloadService;

    /**
     * Holds the dependencies only to pass them unchanged to each service it creates.
     */
    @Autowired
    public LastBackupRestoreWorkspaceServiceFactory(StringResource strRes,
            ListBackupsService listBackupsService,
            BackupHistoryLocation backupHistoryLocation,
            SettingStore settingStore,
            BackupAccountResolverFactory backupAccountResolverFactory,
            MetaDataServiceRegistry metaDataServiceRegistry,
            VersionService versionService,
            AllowDangerousWorkspaceRestoresSetting allowDangerousWorkspaceRestoresSetting,
            BackupMetaDownloadService backupMetaDownloadService) {
        this.strRes = strRes;
        this.listBackupsService = listBackupsService;
        this.backupHistoryLocation = backupHistoryLocation;
        this.settingStore = settingStore;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.metaDataServiceRegistry = metaDataServiceRegistry;
        this.versionService = versionService;
        this.allowDangerousWorkspaceRestoresSetting = allowDangerousWorkspaceRestoresSetting;
        this.backupMetaDownloadService = backupMetaDownloadService;
    }

    /**
     * Builds a new service on every call, and all instances share the same injected beans. The
     * service constructor is package-private, so this factory is how code outside the package
     * obtains one. The argument order must follow that constructor's parameter order.
     */
    public LastBackupRestoreWorkspaceService create() {
        return new LastBackupRestoreWorkspaceService(strRes,
                                                     listBackupsService,
                                                     backupHistoryLocation,
                                                     settingStore,
                                                     backupAccountResolverFactory,
                                                     metaDataServiceRegistry,
                                                     versionService,
                                                     allowDangerousWorkspaceRestoresSetting,
                                                     backupMetaDownloadService);
    }
}
