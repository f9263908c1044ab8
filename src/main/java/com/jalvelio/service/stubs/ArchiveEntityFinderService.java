/*
 * Builds finders that locate an archive already present in a local history directory by its backup
 * date, then open it. Each Finder holds an archive server, credentials and a cancellation token,
 * and each find call runs a fresh Flow for one history path and date. The Flow lists the layouts
 * and takes the first whose backup date in seconds equals the requested epoch second. It unlocks
 * that layout's backup key with the account encryption key, or else with a transport key fetched
 * from the server, and then reads the mounts into an ArchiveInfo. Every failure except an
 * encryption-key IOException surfaces as the unchecked ArchiveFindException.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchiveEntityFinderService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveEntityFinderService.class);

    private final StringResource strRes;
    private final LayoutService layoutService;
    private final SecurityServiceProvider securityServiceProvider;

    @Autowired
    ArchiveEntityFinderService(
            StringResource strRes,
            LayoutService layoutService,
            SecurityServiceProvider securityServiceProvider) {

        this.strRes = strRes;
        this.layoutService = layoutService;
        this.securityServiceProvider = securityServiceProvider;
    }

    /**
     * Each call returns a new Finder bound to these arguments. Finders share only the injected
     * services.
     */
    EntityStoreFactory.EntityFinder<ArchiveInfo> create(ArchiveServer archiveServer,
                                                        AccountCredentials credentials,
                                                        CancellationToken cancellationToken) {

        return new Finder(archiveServer, credentials, cancellationToken);
    }

    private class Finder implements EntityStoreFactory.EntityFinder<ArchiveInfo> {

        private final ArchiveServer archiveServer;
        private final AccountCredentials credentials;
        private final CancellationToken cancellationToken;

        Finder(ArchiveServer archiveServer,
               AccountCredentials credentials,
               CancellationToken cancellationToken) {

            this.archiveServer = archiveServer;
            this.credentials = credentials;
            this.cancellationToken = cancellationToken;
        }

        @Override
        public Optional<ArchiveInfo> find(Path history, Instant date) {
            // A new Flow per call keeps the history and date off the Finder, so one Finder can
            // serve many lookups.
            return new Flow(history, date).find();
        }

        private class Flow {

            private final Path history;
            private final Instant date;

            Flow(Path history, Instant date) {
                this.history = history;
                this.date = date;
            }

            private Optional<ArchiveInfo> find() {
                try {
                    ImmutableList<LayoutInfo> availableLayouts = layoutService.listLayouts(history, strRes);
                    for (LayoutInfo layoutInfo : availableLayouts) {
                        // Matching is at whole-second precision, so the sub-second part of the
                        // date is ignored. For example, an instant at 1000.7 s matches a layout
                        // dated 1000. The first match in listing order wins.
                        if (layoutInfo.getLayout().getBackupDateInSeconds() == this.date.getEpochSecond()) {
                            return open(layoutInfo);
                        }
                    }
                    // Having no layout with that date is not an error; it yields an empty result.
                    return Optional.empty();
                } catch (IOException ex) {
                    throw new ArchiveFindException(strRes.format("could.not.list.archives.in.0", history), ex);
                }
            }

            private Optional<ArchiveInfo> open(LayoutInfo layoutInfo) {
                // The transport key is fetched only when the encryption key yields empty, which
                // includes a logged IOException. If the transport key also yields empty, the
                // lookup fails with ArchiveFindException instead of returning empty.
                SecureKey backupKey = unlockEntityKeyUsingEncryptionKey(layoutInfo)
                        .orElseGet(() -> unlockEntityKeyUsingTransportKey(layoutInfo)
                                .orElseThrow(() -> new ArchiveFindException(
                                        strRes.format("could.not.unlock.archive.using.transport.key"))));

                return loadEntityInfo(layoutInfo, backupKey);
            }

            private Optional<SecureKey> unlockEntityKeyUsingEncryptionKey(LayoutInfo layoutInfo) {
                // Each step opens and closes its own SecurityService instead of sharing one across
                // the Flow.
                try (SecurityService securityService = securityServiceProvider.create()) {
                    return layoutInfo.getBackupKey(securityService, SecureKey.fromString(credentials.getEncryptionKey()));
                } catch (IOException ex) {
                    // The failure is only logged at info, and the empty result lets open fall back
                    // to the transport key.
                    LOGGER.info(strRes.format("could.not.unlock.archive.using.encryption.key"), ex);
                    return Optional.empty();
                }
            }

            private Optional<SecureKey> unlockEntityKeyUsingTransportKey(final LayoutInfo layoutInfo) {
                try (SecurityService securityService = securityServiceProvider.create()) {
                    // The transport key is requested for the layout's date in epoch seconds, with
                    // no retries and no telemetry. Cancellation is checked through the finder's
                    // token, and the returned value is wrapped in a new SecureKey.
                    SecureKey transportKey = new SecureKey(archiveServer.getArchivesManager().getTransportKey(
                            credentials,
                            layoutInfo.getDate().getEpochSecond(),
                            RetryManager.disabled(),
                            CancellationCheck.delegateToCancellationTokenCheck(cancellationToken),
                            TelemetrySession.NO_OP));

                    return layoutInfo.getBackupKey(securityService, transportKey);
                } catch (IOException | StoragePlatformException ex) {
                    // Unlike the encryption-key path, a server or IO failure here aborts the
                    // lookup rather than producing empty.
                    throw new ArchiveFindException(strRes.format("could.not.unlock.archive.using.transport.key"), ex);
                }
            }

            private Optional<ArchiveInfo> loadEntityInfo(LayoutInfo layoutInfo, SecureKey backupKey) {
                try (SecurityService securityService = securityServiceProvider.create()) {
                    // The mounts are read with the unlocked backup key. This method either returns
                    // a present result or throws; it never returns empty.
                    ImmutableList<MountEntry> mounts = layoutInfo.getMounts(securityService, backupKey);
                    return Optional.of(ArchiveInfo.create(backupKey, layoutInfo, mounts));
                } catch (IOException ex) {
                    throw new ArchiveFindException(strRes.format("could.not.load.archive.info"), ex);
                }
            }
        }
    }

    /**
     * Message-only and message-with-cause variants; every message comes from the string resource.
     */
    @SuppressWarnings("serial")
    private static class ArchiveFindException extends RuntimeException {

        ArchiveFindException(String message) {
            super(message);
        }

        ArchiveFindException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
}
