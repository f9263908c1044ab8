/*
 * Builds finders that look for a backup of a given date under a local path and load it as a
 * BackupInfo. Each finder keeps the server, credentials, cancellation token and telemetry session,
 * and each lookup runs in its own Flow. The Flow lists the layouts under the path and takes the
 * first whose backup date matches to the second. It then unlocks that layout's backup key, first
 * with the account encryption key and else with a transport key fetched from the server. With that
 * key it reads the mounts and builds the BackupInfo, and it wraps every failure in an unchecked
 * BackupFindException with a localized message.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.RetryManager.CancellationCheck;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupEntityFinderService {
    private final StringResource strRes;
    private final LayoutService layoutService;
    private final SecurityServiceProvider securityServiceProvider;
    private final BackupInfoFactory backupInfoFactory;

    @Autowired
    BackupEntityFinderService(StringResource strRes,
                              LayoutService layoutService,
                              SecurityServiceProvider securityServiceProvider,
                              BackupInfoFactory backupInfoFactory) {
        this.strRes = strRes;
        this.layoutService = layoutService;
        this.securityServiceProvider = securityServiceProvider;
        this.backupInfoFactory = backupInfoFactory;
    }

    /**
     * Only captures the arguments in a new Finder, so no listing, key work or server call happens
     * until find is called.
     */
    EntityStoreFactory.EntityFinder<BackupInfo> create(BackupServer server,
                                                       AccountCredentials credentials,
                                                       CancellationToken cancellationToken,
                                                       TelemetrySession telemetrySession) {
        return new Finder(server, credentials, cancellationToken, telemetrySession);
    }

    /**
     * Holds context that is shared by every lookup, while the per-lookup path and date live in
     * Flow, so one Finder can serve many find calls.
     */
    private class Finder implements EntityStoreFactory.EntityFinder<BackupInfo> {
        private final BackupServer server;
        private final AccountCredentials credentials;
        private final CancellationToken cancellationToken;
        private final TelemetrySession telemetrySession;

        Finder(BackupServer server,
               AccountCredentials credentials,
               CancellationToken cancellationToken,
               TelemetrySession telemetrySession) {
            this.server = server;
            this.credentials = credentials;
            this.cancellationToken = cancellationToken;
            this.telemetrySession = telemetrySession;
        }

        @Override
        public Optional<BackupInfo> find(Path path, Instant date) {
            return new Flow(path, date).find();
        }

        /**
         * Keeps the searched path and requested date for one lookup; loadEntityInfo reuses both in
         * the BackupDescriptor, not values taken from the layout.
         */
        private class Flow {
            private final Path path;
            private final Instant date;

            Flow(Path path, Instant date) {
                this.path = path;
                this.date = date;
            }

            /**
             * Compares whole seconds only, because getEpochSecond drops the fraction: a requested
             * instant of 12.750 s matches a layout stored as 12. The first matching layout wins
             * and later ones with the same second are ignored. Empty is returned only when no
             * layout matches, since open either yields a value or throws.
             */
            private Optional<BackupInfo> find() {
                try {
                    for (final LayoutInfo layoutInfo : layoutService.listLayouts(path, strRes)) {
                        if (layoutInfo.getLayout().getBackupDateInSeconds() == date.getEpochSecond()) {
                            return open(layoutInfo);
                        }
                    }
                    return Optional.empty();
                } catch (IOException ex) {
                    throw new BackupFindException(strRes.format("could.not.list.backups.in.0", path), ex);
                }
            }

            /**
             * orElseGet makes the server call for a transport key only when the encryption key
             * unlocks nothing. If both yield empty, the exception reuses the transport-key
             * message. If the encryption-key attempt throws, no transport attempt is made.
             */
            private Optional<BackupInfo> open(LayoutInfo layoutInfo) {
                final SecureKey entityKey = unlockEntityKeyUsingEncryptionKey(layoutInfo)
                        .orElseGet(() -> unlockEntityKeyUsingTransportKey(layoutInfo)
                                .orElseThrow(() -> new BackupFindException(
                                        strRes.format("could.not.unlock.backup.using.transport.key"))));
                return loadEntityInfo(layoutInfo, entityKey);
            }

            private Optional<SecureKey> unlockEntityKeyUsingEncryptionKey(LayoutInfo layoutInfo) {
                // try-with-resources closes the SecurityService on both return and exception; each
                // unlock and load step opens its own.
                try (final SecurityService securityService = securityServiceProvider.create()) {
                    // The account's encryption key string is parsed again on every call; nothing
                    // is cached between lookups.
                    final SecureKey encryptKey = SecureKey.fromString(credentials.getEncryptionKey());
                    return layoutInfo.getBackupKey(securityService, encryptKey);
                } catch (IOException ex) {
                    throw new BackupFindException(strRes.format("could.not.unlock.backup.using.encryption.key"), ex);
                }
            }

            private Optional<SecureKey> unlockEntityKeyUsingTransportKey(LayoutInfo layoutInfo) {
                try (final SecurityService securityService = securityServiceProvider.create()) {
                    // RetryManager.disabled() allows a single request, and the cancellation check
                    // is delegated to the finder's token, so cancelling the token can stop the
                    // fetch. The date passed is the layout's own date in epoch seconds.
                    final SecureKey transportKey = new SecureKey(server.getBackupsManager()
                        .getTransportKey(credentials,
                                layoutInfo.getDate().getEpochSecond(),
                                RetryManager.disabled(),
                                CancellationCheck.delegateToCancellationTokenCheck(cancellationToken),
                                telemetrySession));
                    return layoutInfo.getBackupKey(securityService, transportKey);
                } catch (IOException | StoragePlatformException ex) {
                    // Both storage-platform and I/O failures surface with the same message as the
                    // case where the transport key unlocks nothing.
                    throw new BackupFindException(strRes.format("could.not.unlock.backup.using.transport.key"), ex);
                }
            }

            /**
             * Reads the mounts with the unlocked key, then describes the backup as ONLINE with the
             * absolute form of the searched path and the requested date.
             */
            private Optional<BackupInfo> loadEntityInfo(LayoutInfo layoutInfo, SecureKey backupKey) {
                try (final SecurityService securityService = securityServiceProvider.create()) {
                    final ImmutableList<MountEntry> mounts = layoutInfo.getMounts(securityService, backupKey);
                    final BackupInfo backupInfo = backupInfoFactory.loadBackupInfo(
                            backupKey, layoutInfo, new BackupDescriptor(StoragePlatformBackupType.ONLINE,
                                    path.toFile().getAbsolutePath(), date), mounts);
                    return Optional.of(backupInfo);
                } catch (IOException ex) {
                    throw new BackupFindException(strRes.format("could.not.load.backup.info"), ex);
                }
            }
        }
    }

    /**
     * Unchecked so it can pass through EntityFinder.find, which declares no checked exceptions;
     * outside this class it can only be caught as a RuntimeException.
     */
    private static class BackupFindException extends RuntimeException {
        BackupFindException(String message) {
            super(message);
        }

        BackupFindException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
