/*
 * Spring singleton that holds the dependencies shared by every BackupDownloadService and builds
 * one on request. The caller supplies the storage system and restore context factory for each
 * service, so one factory can serve several storage systems. Each call to the create method
 * returns a new instance that shares the injected collaborators.
 */
package com.jalvelio.agentservice.backup.browse.download;

import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentservice.restore2.RestoreContextFactory;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.restore.RestoreNetworkConnectionService;
import com.jalvelio.security.SecurityServiceProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupDownloadServiceFactory {

    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    /**
     * Named for log messages here, but passed on as the service's messageBundle, which backs the
     * download progress text.
     */
    private final MessageBundle logMessages;
    private final BackupInfoFactory backupInfoFactory;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory;
    private final StorageSystemService storageSystemService;
    private final BackupFinder backupFinder;
    private final RestoreNetworkConnectionService restoreNetworkConnectionService;
    /**
     * Spring injects all ten collaborators once; the factory only stores them, so every service it
     * creates shares the same instances.
     */
    @Autowired
    public BackupDownloadServiceFactory(StringResource strRes, SecurityServiceProvider securityServiceProvider, MessageBundle logMessages, BackupInfoFactory backupInfoFactory, FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory, FileService fileService, ObjectMapper objectMapper, StorageSystemService storageSystemService, BackupFinder backupFinder, RestoreNetworkConnectionService restoreNetworkConnectionService) {
        this.strRes = strRes;
        this.filesRestoreScanConfigurationFactory = filesRestoreScanConfigurationFactory;
        this.securityServiceProvider = securityServiceProvider;
        this.logMessages = logMessages;
        this.backupInfoFactory = backupInfoFactory;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.storageSystemService = storageSystemService;
        this.backupFinder = backupFinder;
        this.restoreNetworkConnectionService = restoreNetworkConnectionService;
    }

    /**
     * Create the backup download service.
     *
     * @return the service
     */
    public BackupDownloadService createService(StorageSystem storageSystem, RestoreContextFactory restoreContextFactory) {

        // The arguments follow the service constructor's order, mixing the injected collaborators
        // with the two passed in; reordering same-typed parameters would compile but wire the
        // wrong objects.
        return new BackupDownloadService(
                strRes,
                securityServiceProvider,
                logMessages,
                fileService,
                objectMapper,
                storageSystem,
                restoreContextFactory,
                backupInfoFactory,
                filesRestoreScanConfigurationFactory,
                storageSystemService,
                backupFinder,
                restoreNetworkConnectionService
                );
    }
}
