/*
 * Spring configuration that builds the local copy services from shared collaborators. Dependencies
 * used by several beans come through the constructor and are kept in fields; dependencies needed
 * by just one bean arrive as parameters of its bean method. The feature service uses the IO
 * service bean, whose model file sits in the config folder, and a default copy folder under the
 * application storage path. The cleanup and rollup services both receive the same list-backup
 * service and global container functions, so they see the same backups and containers.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.layout.LayoutReaderFactory;
import com.jalvelio.agentservice.localcopy.LocalCopyListBackupService;
import com.jalvelio.restore.snapshot.SnapshotPayloadInputFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.agentservice.backup.stored.ListBackupsService;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.local.copy.LocalCopyBaseFinder;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.local.copy.LocalCopyIOService;
import com.jalvelio.service.locations.LocationModelValidationService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.meta.MetaDataUtils;

import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for the local copy feature.
 *
 */
@Configuration
public class LocalCopyConfig {
    /**
     * Folder name placed under the application storage path when no other location is configured;
     * the space in it is part of the path.
     */
    private static final String DEFAULT_LOCAL_COPY_DIRECTORY_NAME = "Local Copy";

    /**
     * These collaborators are set once in the constructor and shared by every bean method below;
     * the configuration keeps no other state.
     */
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final StringResource stringResource;
    private final ConfigPath configPath;
    private final ApplicationStoragePath applicationStoragePath;
    private final BackupMetadataService backupMetadataService;
    private final SecurityServiceProvider securityServiceProvider;
    private final TreeWalkerFactory treeWalkerFactory;
    private final LayoutService layoutService;
    private final StorageSystemService storageSystemService;
    private final Payloads payloads;
    private final SnapshotPayloadInputFactory snapshotPayloadInputFactory;
    private final LocalCopyBaseFinder localCopyBaseFinder;

    /**
     * Creates a new LocalCopyConfig instance.
     */
    @Autowired
    public LocalCopyConfig(
        final TreeWalkerFactory treeWalkerFactory,
        final StorageSystemService storageSystemService,
        final TreePathFactory treePathFactory,
        final ObjectMapper objectMapper,
        final FileService fileService,
        final SnapshotPayloadInputFactory snapshotPayloadInputFactory,
        final ConfigPath configPath,
        final StringResource stringResource,
        final LayoutService layoutService,
        final ApplicationStoragePath applicationStoragePath,
        final Payloads payloads,
        final BackupMetadataService backupMetadataService,
        final SecurityServiceProvider securityServiceProvider,
        final LocalCopyBaseFinder localCopyBaseFinder) {
        this.treeWalkerFactory = treeWalkerFactory;
        this.storageSystemService = storageSystemService;
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.snapshotPayloadInputFactory = snapshotPayloadInputFactory;
        this.configPath = configPath;
        this.stringResource = stringResource;
        this.layoutService = layoutService;
        this.applicationStoragePath = applicationStoragePath;
        this.payloads = payloads;
        this.backupMetadataService = backupMetadataService;
        this.securityServiceProvider = securityServiceProvider;
        this.localCopyBaseFinder = localCopyBaseFinder;
    }

    /**
     * Creates the LocalCopyIOService bean.
     *
     * @return the created LocalCopyIOService
     */
    @Bean
    public LocalCopyIOService backupLocalIOService() {
        // The model lies in the config folder.
        final Path modelPath = configPath.resolve("LocalCopyModel.json");
        // The model path is passed as a string, so the IO service resolves it itself.
        return new LocalCopyIOService(
            treePathFactory,
            objectMapper,
            fileService,
            stringResource,
            modelPath.toString()
        );
    }

    /**
     * Creates the LocalCopyFeatureService bean.
     *
     * @return the created LocalCopyFeatureService bean
     */
    @Bean
    public LocalCopyFeatureService localCopyFeatureService(final ProfileSettingsFactory profileSettingsFactory,
                                                           final CredentialsManagerService credentialsManagerService,
                                                           final LocationModelValidationService locationModelValidationService,
                                                           @Qualifier("LocalCopyFileAccessAspect") final FileTesterService.AccessAspect localCopyFileAccessAspect,
                                                           final MetaDataUtils metaDataUtils) {

        // With application storage at <storage>, this gives the absolute path <storage>/Local
        // Copy, used as the feature service's fallback location.
        final Path defaultPath = applicationStoragePath.getPath().resolve(DEFAULT_LOCAL_COPY_DIRECTORY_NAME).toAbsolutePath();
        // Calling backupLocalIOService() inside a @Configuration class goes through Spring's
        // proxy, so the feature service gets the registered IO service bean rather than a second
        // instance.
        return new LocalCopyFeatureService(
            backupLocalIOService(),
            stringResource,
            treePathFactory,
            profileSettingsFactory,
            localCopyBaseFinder,
            defaultPath,
            credentialsManagerService,
            locationModelValidationService,
            fileService,
            backupMetadataService,
            localCopyFileAccessAspect,
            metaDataUtils);
    }

    /**
     * The cleanup service combines tree walking, layouts, metadata and the stored backup lists to
     * manage global containers of local copies.
     */
    @Bean
    public LocalCopyGlobalCleanupService localCopyGlobalCleanupService(
        final LocalCopyListBackupService localCopyListBackupService,
        final ListBackupsService listBackupsService,
        final GlobalContainerFunctions globalContainerFunctions
    ) throws NoSuchAlgorithmException {
        // Every Java platform must support SHA-256, so the declared NoSuchAlgorithmException does
        // not occur on a conforming runtime; one digest instance is created for this bean.
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

        return new LocalCopyGlobalCleanupService(
            treeWalkerFactory,
            backupMetadataService,
            layoutService,
            fileService,
            securityServiceProvider,
            messageDigest,
            storageSystemService,
            localCopyListBackupService,
            listBackupsService,
            stringResource,
            globalContainerFunctions
        );
    }

    @Bean
    public LocalCopyRollupService localCopyRollupService(
        final BackupInfoFactory backupInfoFactory,
        final LayoutReaderFactory layoutReaderFactory,
        final BackupFinder backupFinder,
        final LocalCopyListBackupService localCopyListBackupService,
        final GlobalContainerFunctions globalContainerFunctions
    ) {
        // The rollup service reads payloads through the snapshot payload input factory and backup
        // finder, and uses the same global container functions as the cleanup service.
        return new LocalCopyRollupService(
            globalContainerFunctions,
            securityServiceProvider,
            backupInfoFactory,
            fileService,
            objectMapper,
            stringResource,
            layoutReaderFactory,
            payloads,
            backupMetadataService,
            localCopyListBackupService,
            backupFinder,
            snapshotPayloadInputFactory
        );
    }
}
