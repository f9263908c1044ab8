/*
 * Looks up one backup by its directory and date, then loads it with a fresh decryption service.
 * find lists the layouts stored under the descriptor's path and picks the first one whose backup
 * date in seconds equals the descriptor's date. load passes that layout, the user key and the
 * caller's settings and credentials to the BackupInfoFactory, together with this finder. A wrong
 * or unusable key gives an empty result instead of an exception.
 */
package com.jalvelio.backup;

import com.jalvelio.TransportKeyException;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;

public class BackupFinder {

    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final LayoutService layouts;
    private final BackupInfoFactory backupInfoFactory;

    public BackupFinder(final StringResource strRes, final SecurityServiceProvider securityServiceProvider, final LayoutService layouts, final BackupInfoFactory backupInfoFactory) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.layouts = layouts;
        this.backupInfoFactory = backupInfoFactory;
    }

    public Optional<BackupInfo> find(final SecureKey userKey, final BackupDescriptor descriptor, final SettingStore settingStore, final AccountCredentials accountCredentials) throws IOException {
        Preconditions.checkNotNull(userKey, "userKey");
        Preconditions.checkNotNull(descriptor, "descriptor");
        // Only the first layout with a matching date is tried: if loading it fails on the key, the
        // method returns empty without checking later layouts with the same date. An empty listing
        // also gives empty.
        for (final LayoutInfo info : layouts.listLayouts(Paths.get(descriptor.getPath()), strRes)) {
            if (info.getLayout().getBackupDateInSeconds() == descriptor.getDateInSeconds()) {
                return load(userKey, info, descriptor, settingStore, accountCredentials);
            }
        }
        return Optional.empty();
    }

    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE", justification = "false positive")
    private Optional<BackupInfo> load(final SecureKey userKey, final LayoutInfo layoutInfo, final BackupDescriptor descriptor, final SettingStore settingStore, final AccountCredentials accountCredentials) throws IOException {
        // The decryption service lives only for the factory call and is closed on every exit,
        // including the empty return.
        try (final DecryptionService decryption = securityServiceProvider.create()) {
            try {
                return Optional.of(backupInfoFactory.createBackupInfo(
                        decryption,
                        userKey,
                        layoutInfo,
                        descriptor,
                        settingStore,
                        accountCredentials, this));
            } catch (final TransportKeyException | InvalidUserKeyException ex) {
                // Key failures give the same empty result as a missing backup; IOException and any
                // other exception still propagate.
                return Optional.empty();
            }
        }
    }
}
