/*
 * Wraps a LocalBackupMountInput, forwarding the existence check and every index channel open
 * unchanged, and adds a recovery path for the cache channel. When opening the local cache throws
 * NoSuchFileException and retrieval is enabled, it shows a download activity on the accumulator,
 * downloads the cache for this mount id and backup date into a temporary path, and moves it into
 * the cache path only when the download succeeded and wrote bytes. It then opens the local cache a
 * second time whatever the recovery did, because recoverCacheFromSP logs its failures instead of
 * throwing them.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.BackupMountMetaInput;
import com.jalvelio.dto.tasks.ActivityInfo;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link BackupMountMetaInput} which will recover a missing mount cache from
 * the server and then delegate to {@link LocalBackupMountInput}.
 */
class RecoverableBackupMountMetaInput implements BackupMountMetaInput {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecoverableBackupMountMetaInput.class);
    private final TreePath mountPoint;
    private final BackupMountId backupMountId;
    private final BackupContext backupContext;
    private final LocalBackupMountInput input;
    private final FileService fileService;
    private final StringResource strRes;
    private final BackupAccumulator accumulator;
    /**
     * When false, a missing cache is logged at info level and the original NoSuchFileException is
     * rethrown without any download.
     */
    private final boolean cacheRetrievalEnabled;

    RecoverableBackupMountMetaInput(
            TreePath mountPoint,
            BackupMountId backupMountId,
            LocalBackupMountInput input,
            BackupContext backupContext,
            FileService fileService,
            StringResource strRes,
            BackupAccumulator accumulator,
            boolean cacheRetrievalEnabled) {
        this.mountPoint = mountPoint;
        this.backupMountId = backupMountId;
        this.backupContext = backupContext;
        this.input = input;
        this.fileService = fileService;
        this.strRes = strRes;
        this.accumulator = accumulator;
        this.cacheRetrievalEnabled = cacheRetrievalEnabled;
    }

    @Override
    public boolean exists() {
        return input.exists();
    }

    @Override
    public SeekableByteChannel openIndexChannel() throws IOException {
        return input.openIndexChannel();
    }

    @Override
    public SeekableByteChannel openIndexChunksChannel() throws IOException {
        return input.openIndexChunksChannel();
    }

    @Override
    public SeekableByteChannel openIndexRandomAccessInfoChannel() throws IOException {
        return input.openIndexRandomAccessInfoChannel();
    }

    @Override
    public SeekableByteChannel openIndexRandomAccessIndexChannel() throws IOException {
        return input.openIndexRandomAccessIndexChannel();
    }

    /**
     * Only NoSuchFileException triggers recovery; any other IOException from the first open
     * propagates unchanged.
     */
    @Override
    public SeekableByteChannel openCacheChannel() throws IOException {
        try {
            return input.openCacheChannel();
        } catch (NoSuchFileException ex) {
            // attempt to recover from remote only if allowed
            if (!cacheRetrievalEnabled) {
                String treePathStr = mountPoint.getFullPath(Joiner.on(File.separatorChar));
                LOGGER.info(strRes.getString("backup.cache.retrieval.skipped.for.index.0.1"),
                        treePathStr, backupMountId.getMountId().toString());
                // Rethrows the same exception object, so callers see the original missing-file
                // failure.
                throw ex;
            }

            try {
                ActivityInfo activityInfo = new ActivityInfo();
                String treePathStr = mountPoint.getFullPath(Joiner.on(File.separatorChar));
                activityInfo.setMessage(MessageFormat.format(strRes.getString("backup.progress.cache.download.0"), treePathStr));
                // Position and total start at zero; the ActivityProgressCallback built from this
                // object is what the download reports progress through.
                activityInfo.setPosition(0);
                activityInfo.setTotal(0);

                accumulator.setActivityInfo(activityInfo);
                // recover cache index
                recoverCacheFromSP(new ActivityProgressCallback(activityInfo));
            } finally {
                // Runs on every path, so the download activity never stays on the accumulator
                // after recovery ends or throws.
                accumulator.setActivityInfo(null);
            }

            // The second open sees the moved cache if recovery saved one; otherwise it meets the
            // same local state as the first attempt.
            return input.openCacheChannel();
        }
    }

    /**
     * Downloads into the temporary path and promotes it to the real cache path; IOException and
     * StoragePlatformException are caught and logged here, so no checked failure reaches
     * openCacheChannel.
     */
    private void recoverCacheFromSP(ProgressCallback progressCallback) {

        LOGGER.info(strRes.getString("retrieving.backup.cache.for.index.0.1"),
                mountPoint.getFullPath(Joiner.on(File.separatorChar)), backupMountId.getMountId().toString());

        // Cleared when the download fails, so a partly written temporary file is never promoted.
        boolean success = true;
        Path temporaryCachePath = input.getTemporaryCachePath();
        // try-with-resources closes the channel before the size check and move below, so they act
        // on a finished file.
        try (SeekableByteChannel channel = openCacheChannelForWriting(temporaryCachePath)) {
            BackupDownloadContext backupDownloadContext = backupContext.getBackupDownloadContext(backupMountId.getBackupDate());
            backupDownloadContext.downloadCache(backupMountId.getMountId(), progressCallback, channel);
        } catch (IOException | StoragePlatformException ex) {
            success = false;
            LOGGER.warn(strRes.getString("could.not.retrieve.backup.cache.for.index.0.1"),
                    mountPoint.getFullPath(Joiner.on(File.separatorChar)), backupMountId.getMountId().toString(), ex);
        }

        try {
            // The short-circuit skips the size query after a failed download; a failed or empty
            // download leaves the existing cache path untouched.
            if (!success || fileService.size(temporaryCachePath) == 0) {
                LOGGER.warn(strRes.getString("empty.backup.cache.retrieved.for.index.0.1"),
                        mountPoint.getFullPath(Joiner.on(File.separatorChar)), backupMountId.getMountId().toString());
            } else {
                // REPLACE_EXISTING with ATOMIC_MOVE swaps the file in one step, so readers never
                // see a half-moved cache.
                fileService.move(temporaryCachePath, input.getCachePath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (IOException ex) {
            LOGGER.warn(strRes.getString("could.not.save.backup.cache.for.index.0.1"),
                    mountPoint.getFullPath(Joiner.on(File.separatorChar)), backupMountId.getMountId().toString(), ex);
        }
    }

    private SeekableByteChannel openCacheChannelForWriting(Path temporaryCachePath) throws IOException {
        // need write access to existing file, hence create, write, truncate existing
        return fileService.newByteChannel(temporaryCachePath,
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
    }
}
