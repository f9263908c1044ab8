/*
 * Builds the BackupInfo for a backup from its key, layout, descriptor and mount list, and decides
 * how the index of its META mount is read. The decrypting overload first resolves the backup key,
 * trying the user key and then a transport key, reads the mounts with that key, and hands
 * everything to the core overload. SNAPSHOT and LOCAL backups read their meta through a
 * SnapshotMetaInput that needs payload paths, local copy metadata, credentials, settings and a
 * backup finder. Every other type reads it through a LocalMetaInput at the backup path.
 * loadBackupInfo is the entry for callers that already hold the key and mounts.
 */
package com.jalvelio.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.TransportKeyException;
import com.jalvelio.TransportKeyProvider;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.meta.LocalMetaInput;
import com.jalvelio.backup.meta.SnapshotMetaInput;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.backup.snapshot.LocalCopyOpenBackupFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssMetaInputStorageService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds only final collaborators and keeps no per-call state, so one instance can build any number
 * of BackupInfo objects.
 */
public class BackupInfoFactory {
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final SecurityServiceProvider securityServiceProvider;
    private final Payloads payloads;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final VssMetaInputStorageService vssMetaInputStorageService;
    private final TransportKeyProvider transportKeyProvider;
    private final LocalCopyOpenBackupFactory localCopyOpenBackupFactory;

    public BackupInfoFactory(StringResource strRes, TreePathFactory treePathFactory, FileService fileService, ObjectMapper objectMapper, SecurityServiceProvider securityServiceProvider, Payloads payloads, VolumeShadowCopyService volumeShadowCopyService, VssMetaInputStorageService vssMetaInputStorageService, TransportKeyProvider transportKeyProvider, LocalCopyOpenBackupFactory localCopyOpenBackupFactory) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.securityServiceProvider = securityServiceProvider;
        this.payloads = payloads;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.vssMetaInputStorageService = vssMetaInputStorageService;
        this.transportKeyProvider = transportKeyProvider;
        this.localCopyOpenBackupFactory = localCopyOpenBackupFactory;
    }

    /**
     * Core overload that the other two delegate to. It allows at most one META mount: with none
     * the meta input is MetaInput.EMPTY and the backup type is never read; with two or more,
     * Iterables.getOnlyElement throws IllegalArgumentException.
     */
    public BackupInfo createBackupInfo(SecureKey backupKey, LayoutInfo layoutInfo, BackupDescriptor backupDescriptor, ImmutableList<MountEntry> mounts, AccountCredentials accountCredentials,
                                       SettingStore settingStore, BackupFinder backupFinder) throws IOException {
        List<MountEntry> mountMetaEntries = mounts.stream()
                .filter(m -> m.getType() == MountType.META)
                .collect(Collectors.toList());

        MetaInput metaInput;
        if (mountMetaEntries.isEmpty()) {
            metaInput = MetaInput.EMPTY;
        } else {
            MountEntry metaEntry = Iterables.getOnlyElement(mountMetaEntries);
            StoragePlatformBackupType type = backupDescriptor.getType();
            // Only this branch uses accountCredentials, settingStore and backupFinder.
            // loadBackupInfo passes null for all three and rejects these two types first, so those
            // nulls never reach the SnapshotMetaInput.
            if (type == StoragePlatformBackupType.SNAPSHOT || type == StoragePlatformBackupType.LOCAL) {
                Path snapshotPath = Paths.get(backupDescriptor.getPath());
                ImmutableList<Path> payloadPaths = payloads.getPayloadPaths(layoutInfo, strRes);
                // A new metadata service is built on each call. It reads the local copy metadata
                // stored in the snapshot folder, if there is one.
                LocalCopyMetadataService localCopyMetadataService = new LocalCopyMetadataService(fileService, objectMapper);
                Optional<LocalCopyMetadata> backupMetadata = localCopyMetadataService.getBackupMetadata(snapshotPath);
                // When no metadata is found, the global threshold is Long.MAX_VALUE. For example,
                // a snapshot folder without a metadata file gets a threshold of
                // 9223372036854775807.
                metaInput = new SnapshotMetaInput(snapshotPath, metaEntry.getIndexId(), metaEntry.getPath(), backupKey, payloadPaths, strRes, fileService, securityServiceProvider, backupMetadata.map(LocalCopyMetadata::getGlobalThreshold).orElse(Long.MAX_VALUE), new GlobalContainerFunctions(), accountCredentials, localCopyOpenBackupFactory, settingStore, backupFinder);
            } else {
                Path backupPath = Paths.get(backupDescriptor.getPath());
                // A backup of any other type needs no payload paths or copy chain. Its meta is
                // read from the descriptor path with the mount's index id and path.
                metaInput = new LocalMetaInput(backupPath, metaEntry.getIndexId(), metaEntry.getPath(), backupKey, fileService, securityServiceProvider);
            }
        }

        // The full mount list is passed on, including the META entry filtered above.
        return new BackupInfo(strRes, treePathFactory, volumeShadowCopyService, backupKey, layoutInfo, mounts, backupDescriptor, payloads, metaInput, vssMetaInputStorageService);
    }

    /**
     * A backup whose indexes sit in a folder of their own (an online backup's downloaded copy):
     * its meta needs no local copy chain, so no credentials, settings or finder are given.
     */
    public BackupInfo loadBackupInfo(SecureKey backupKey, LayoutInfo layoutInfo, BackupDescriptor backupDescriptor,
                                     ImmutableList<MountEntry> mounts) throws IOException {
        // This overload passes no credentials, settings or finder. The snapshot types need them
        // for their meta, so they fail here with IllegalArgumentException, and the message names
        // the type.
        StoragePlatformBackupType type = backupDescriptor.getType();
        Preconditions.checkArgument(type != StoragePlatformBackupType.SNAPSHOT && type != StoragePlatformBackupType.LOCAL,
                "a %s backup is loaded with its backup chain", type);
        return createBackupInfo(backupKey, layoutInfo, backupDescriptor, mounts, null, null, null);
    }

    /**
     * Obtains the backup key before reading the mounts, because the mount list is decrypted with
     * that key and not with the user key. It fails with InvalidUserKeyException when no key opens
     * the layout.
     */
    public BackupInfo createBackupInfo(DecryptionService decryption, SecureKey userKey, LayoutInfo layoutInfo, BackupDescriptor backupDescriptor, SettingStore settingStore,
                                       AccountCredentials accountCredentials, BackupFinder backupFinder) throws IOException, TransportKeyException, InvalidUserKeyException {
        // extract backup key
        SecureKey backupKey = getBackupKey(decryption, userKey, layoutInfo, settingStore, accountCredentials);

        // get mounts
        ImmutableList<MountEntry> mounts = layoutInfo.getMounts(decryption, backupKey);

        return createBackupInfo(backupKey, layoutInfo, backupDescriptor, mounts, accountCredentials, settingStore, backupFinder);
    }

    /**
     * Tries the user key first. The transport key is fetched only when the user key yields no
     * backup key, and it is tried once.
     */
    private SecureKey getBackupKey(DecryptionService decryption, SecureKey userKey, LayoutInfo layoutInfo, SettingStore settingStore,
                                   AccountCredentials accountCredentials) throws IOException, TransportKeyException,
            InvalidUserKeyException {
        // first try user key
        Optional<SecureKey> backupKeyOptional = layoutInfo.getBackupKey(decryption, userKey);

        // if no user key extracted, get from transport key
        if (!backupKeyOptional.isPresent()) {
            // The transport key is chosen by the backup date of the layout, given in epoch
            // seconds. A backup taken at 1970-01-02T00:00Z, for example, asks for the key at
            // 86400.
            Optional<SecureKey> transportKey = transportKeyProvider.getSecureKey(settingStore, accountCredentials,
                    layoutInfo.getLayout().getBackupDate().getEpochSecond());

            if (transportKey.isPresent()) {
                // If the transport key also fails to open the layout, the Optional stays empty and
                // the check below throws.
                backupKeyOptional = layoutInfo.getBackupKey(decryption, transportKey.get());
            }
        }

        // if key still not extracted - throw exception
        if (!backupKeyOptional.isPresent()) {
            // The message comes from the string resource key "key.user.key", so the error reads as
            // a wrong user key even when the transport key fallback was tried.
            throw new InvalidUserKeyException(strRes.getString("key.user.key"));
        }

        return backupKeyOptional.get();
    }
}
