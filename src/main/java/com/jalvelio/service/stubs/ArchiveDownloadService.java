/*
 * Downloads one archive's per-mount index files into a local history directory and returns an
 * ArchiveInfo for it. The download method parses the layout bytes from the context and unlocks the
 * backup key with the account encryption key; only if that yields nothing does it try a transport
 * key taken from the context. It then sizes every mount's index, downloads each index into its own
 * file while reporting cumulative progress, and stores the layout info last. IOException and
 * StoragePlatformException are rethrown as the unchecked ArchiveDownloadFailedException.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.BytesToSize;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutReader;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.progress.SpeedMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ArchiveDownloadService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveDownloadService.class);

    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final SpeedMessage.Factory speedMessageFactory;
    private final OsDetailSupplier osDetailSupplier;

    @Autowired
    ArchiveDownloadService(StringResource strRes,
                           SecurityServiceProvider securityServiceProvider,
                           FileService fileService,
                           ObjectMapper objectMapper,
                           SpeedMessage.Factory speedMessageFactory,
                           OsDetailSupplier osDetailSupplier) {

        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.speedMessageFactory = speedMessageFactory;
        this.osDetailSupplier = osDetailSupplier;
    }

    ArchiveInfo download(AccountCredentials credentials,
                         Path historyPath,
                         ArchiveDownloadContext downloadContext,
                         Progress progress) {

        ArchiveDate archiveDate = downloadContext.getArchiveDate();

        // The layout directory is historyPath/<accountId>/<date string>, and the layout file
        // inside it is named after the same date string. For example, date string D gives
        // historyPath/<id>/D/D.layout.
        Path layoutDirectory = historyPath.resolve(credentials.getAccountId().toString()).resolve(archiveDate.asString());
        Path layoutPath = layoutDirectory.resolve(archiveDate.asString() + ".layout");

        // The security service is closed when the block ends, on return or on exception. The
        // fallback lambda below uses this same instance, so it must run inside this block.
        try (SecurityService securityService = securityServiceProvider.create()) {
            LOGGER.info(strRes.format("requesting.archive.info"));

            byte[] layoutBytes = downloadContext.getLayout();
            Layout layout = new LayoutReader(osDetailSupplier, objectMapper, layoutBytes).read();
            LayoutInfo layoutInfo = new LayoutInfo(fileService, objectMapper, layoutDirectory, layoutPath, layout);

            // Fall back to the transport key when the account encryption key cannot unlock the archive
            SecureKey encryptionKey = SecureKey.fromString(credentials.getEncryptionKey());
            // Because this is orElseGet, the transport key is requested only when the encryption
            // key unlocks nothing. If the transport key also fails, the IllegalStateException from
            // getKeyFromStoragePlatform is not wrapped by the catch below.
            SecureKey backupKey = layoutInfo.getBackupKey(securityService, encryptionKey)
                    .orElseGet(() -> getKeyFromStoragePlatform(layoutInfo, downloadContext, securityService));

            LOGGER.info(strRes.format("creating.archive.directory"));
            // The directory must exist before the index channels are opened. Opening a channel
            // with CREATE makes the file but not its parent directories.
            fileService.createDirectories(layoutDirectory);

            ImmutableList<MountEntry> mounts = layoutInfo.getMounts(securityService, backupKey);

            // This first pass asks for every index size before any download starts, so the
            // progress total is known up front.
            long totalIndexSize = 0;
            for (MountEntry mount : mounts) {
                LOGGER.info(strRes.format("requesting.index.size.for.mount.0", mount.getPath().getDisplayPath(File.separator)));
                long indexSize = downloadContext.getIndexSize(mount.getIndexId());
                LOGGER.info(strRes.format("index.size.for.mount.0.is.1", mount.getPath().getDisplayPath(File.separator), BytesToSize.format(indexSize)));
                totalIndexSize += indexSize;
            }
            LOGGER.info(strRes.format("total.size.of.archive.indexes.is.0", BytesToSize.format(totalIndexSize)));

            // Progress is reset to the sum of all index sizes, and later updates pass absolute
            // counts against that sum.
            progress.reset(totalIndexSize);
            progress.setMessageSource(speedMessageFactory.received(progress));
            // Running count of bytes written to the files of mounts that have already finished.
            long downloadedOfEarlierMounts = 0L;

            for (MountEntry mount : mounts) {
                LOGGER.info(strRes.format("retrieving.index.for.mount.0", mount.getPath().getDisplayPath(File.separator)));
                Path indexPath = layoutDirectory.resolve(mount.getIndexId() + ".index");
                try (SeekableByteChannel indexChannel =
                             Files.newByteChannel(indexPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    // The lambda cannot capture the mutable counter, so it gets this copy. For
                    // example, if the first mount wrote 100 bytes and the second reports 30,
                    // progress is updated to 130.
                    long earlier = downloadedOfEarlierMounts;
                    downloadContext.downloadIndex(mount.getIndexId(), ProgressCallback.progressOnly(downloaded -> progress.update(earlier + downloaded)), indexChannel);
                    // The offset advances by the file's actual size rather than the size reported
                    // earlier, so the next mount's progress starts from what was really written.
                    downloadedOfEarlierMounts += indexChannel.size();
                }
            }

            LOGGER.info(strRes.format("saving.archive.info"));
            // The layout info is stored only after every index has been written, so a failure in
            // any earlier step skips this.
            layoutInfo.store();

            return ArchiveInfo.create(backupKey, layoutInfo, mounts);
        } catch (IOException | StoragePlatformException ex) {
            throw new ArchiveDownloadFailedException(ex);
        }
    }

    /**
     * Fallback key source: it takes the transport key from the context and tries it against the
     * layout. It throws IllegalStateException("incorrect encryption key") when that key also
     * unlocks nothing.
     */
    private SecureKey getKeyFromStoragePlatform(LayoutInfo layoutInfo,
                                                ArchiveDownloadContext downloadContext,
                                                SecurityService securityService) {

        try {
            SecureKey transportKey = downloadContext.getTransportKey();

            Optional<SecureKey> secureKey = layoutInfo.getBackupKey(securityService, transportKey);

            return secureKey.orElseThrow(() -> new IllegalStateException("incorrect encryption key"));
        } catch (IOException | StoragePlatformException ex) {
            throw new ArchiveDownloadFailedException(ex);
        }
    }

    /**
     * An unchecked wrapper, so IO and platform failures can leave the orElseGet lambda and
     * download without declaring checked exceptions.
     */
    private static class ArchiveDownloadFailedException extends RuntimeException {
        ArchiveDownloadFailedException(Throwable throwable) {
            super(throwable);
        }
    }
}
