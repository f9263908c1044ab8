/*
 * Finds stored backups in a history directory and prepares the directories for a new backup.
 * getBackup scans the layouts under the history path and matches one by account and date. It then
 * passes a descriptor for that layout's directory to BackupFinder, which lists and matches layouts
 * again inside that directory before loading. nextBackup creates a fresh index directory and
 * empties and recreates each payload channel directory. It drops non-critical channels that fail
 * and wraps the rest in a DiskBackupOutput, with directory work done through the FileService.
 */
package com.jalvelio.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.disk.DiskBackupOutput;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupHistory {

    private final Logger LOGGER = LoggerFactory.getLogger(BackupHistory.class);

    /**
     * Directory whose layouts getBackup scans; nextBackup does not use it and takes all its paths
     * from the BackupLocationFactory.
     */
    private final Path historyPath;
    private final BackupFinder backupFinder;
    private final StringResource strRes;
    private final LayoutService layoutService;
    private final FileService fileService;
    private final ObjectMapper objectMapper;

    public BackupHistory(final Path historyPath, final BackupFinder backupFinder, final StringResource strRes, final LayoutService layoutService, final FileService fileService, final ObjectMapper objectMapper) {
        Preconditions.checkNotNull(strRes, "strRes");
        Preconditions.checkNotNull(layoutService, "layoutService");
        Preconditions.checkNotNull(fileService, "fileService");
        Preconditions.checkNotNull(objectMapper, "objectMapper");
        this.historyPath = historyPath;
        this.backupFinder = backupFinder;
        this.strRes = strRes;
        this.layoutService = layoutService;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
    }


    public Optional<BackupInfo> getBackup(final AccountCredentials credentials, final BackupDate backupDate, final StoragePlatformBackupType storagePlatformBackupType, final SettingStore settingStore) throws IOException {
        final Iterator<LayoutInfo> it = layoutService.listLayouts(historyPath, strRes).iterator();
        while (it.hasNext()) {
            final LayoutInfo layoutInfo = it.next();
            final Layout layout = layoutInfo.getLayout();
            // The account check applies only to types other than SNAPSHOT and LOCAL; layouts for
            // those two types match on date alone, whatever account they record.
            if ((storagePlatformBackupType != StoragePlatformBackupType.SNAPSHOT && storagePlatformBackupType != StoragePlatformBackupType.LOCAL)
                    && !credentials.getAccountId().equals(layout.getAccountId())) {
                continue;
            }
            // The first layout in listing order whose date equals the requested one wins, and no
            // later layout is considered even if loading this one returns empty.
            if (backupDate.getDateInSeconds() == layout.getBackupDateInSeconds()) {
                // The layout file sits inside its backup directory, so its parent is the directory
                // handed to BackupFinder; a layout path with no parent ends in an exception.
                final Path backupPath = layoutInfo.getLayoutPath().getParent();
                if (backupPath == null) {
                    throw new PossibleNullPointerDereferenceException("backupPath");
                }
                final String absoluteBackupPath = backupPath.toFile().getAbsolutePath();
                final BackupDescriptor backupDescriptor = new BackupDescriptor(storagePlatformBackupType,
                        absoluteBackupPath,
                        layout.getBackupDateInSeconds());
                final SecureKey userKey = SecureKey.fromString(credentials.getEncryptionKey());
                return backupFinder.find(userKey, backupDescriptor, settingStore, credentials);
            }
        }
        return Optional.empty();
    }

    public BackupOutput nextBackup(final UUID accountId, final BackupDate backupDate, final BackupLocationFactory backupLocationFactory, final IssueHandler issueHandler) throws IOException {
        final Path backupOutputPath = backupLocationFactory.getIndexDirectoryPath(accountId, backupDate);
        final File backupOutputFile = backupOutputPath.toFile();
        // The index directory must be new: an existing path or a failed mkdirs throws
        // IllegalStateException before any payload directory is touched.
        Preconditions.checkState(!backupOutputFile.exists(), "backup output path %s already exists", backupOutputFile.getAbsolutePath());
        Preconditions.checkState(backupOutputFile.mkdirs(), "backup output path %s failed to create", backupOutputFile.getAbsolutePath());
        final List<Channel> payloadDirectoryPaths = backupLocationFactory.getPayloadDirectoryPaths(accountId, backupDate);
        // Iterates a copy because createBackupDirectories removes failing non-critical channels
        // from payloadDirectoryPaths itself; removing from the list being iterated would end the
        // loop with ConcurrentModificationException. The output below therefore gets only the
        // channels that were set up.
        for (final Channel channel : Lists.newArrayList(payloadDirectoryPaths)) {
            createBackupDirectories(issueHandler, payloadDirectoryPaths, channel);
        }
        return new DiskBackupOutput(backupOutputFile.toPath(), payloadDirectoryPaths, backupDate.asString(), fileService, objectMapper, backupLocationFactory.getMainAbortionToken(), backupLocationFactory.getLocalCopyAbortionToken());
    }

    /**
     * A failure here, either an IOException from preparing the directory or a RuntimeException
     * such as the IllegalStateException from the directory check, is rethrown unchanged for a
     * critical channel. For any other channel, the channel is dropped from the list, reported as
     * an error issue and logged, and the backup goes on.
     */
    private void createBackupDirectories(final IssueHandler issueHandler, final List<Channel> payloadDirectoryPaths, final Channel channel) throws IOException {
        final Path path = channel.getLocation();
        try {
            preparePayloadOutput(path);
            final File backupPayloadOutputFile = path.toFile();
            Preconditions.checkState(backupPayloadOutputFile.isDirectory(), "backup payload output path %s failed to create", path.toAbsolutePath());
        } catch (final IOException | RuntimeException ex) {
            if (channel.isCritical()) {
                throw ex;
            }
            payloadDirectoryPaths.remove(channel);
            final Issue issue = Issue.error("could.not.create.output.dir.0", path.toFile().getAbsolutePath());
            issueHandler.handle(issue);
            LOGGER.error(issue.format(strRes));
        }
    }

    private void preparePayloadOutput(final Path payloadDir) throws IOException {
        // Cleaning deletes an existing directory itself along with its contents, so the check
        // below finds nothing and recreates the directory empty.
        cleanPayloadOutput(payloadDir);
        if (!fileService.isDirectory(payloadDir)) {
            try {
                fileService.createDirectories(payloadDir);
            } catch (final IOException ex) {
                final String msg = MessageFormat.format(strRes.getString("could.not.create.output.dir.0"),
                        payloadDir.toFile().getAbsolutePath());
                // The new exception carries the localized message and keeps the original as both
                // its cause and a suppressed exception.
                final IOException exception = new IOException(msg, ex);
                exception.addSuppressed(ex);
                throw exception;
            }
        }
    }

    private void cleanPayloadOutput(final Path payloadDir) throws IOException {
        // A missing path, or one that is not a directory, is left as it is.
        if (!fileService.isDirectory(payloadDir)) {
            return;
        }
        try {
            // The walk is post-order: each file is deleted as it is visited, and each directory
            // only after all its entries, so payloadDir itself is deleted last.
            fileService.walkFileTree(payloadDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                    fileService.delete(file);
                    return super.visitFile(file, attrs);
                }

                @Override
                public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                    // The inherited behaviour rethrows the error, so an entry that cannot be read
                    // stops the walk.
                    return super.visitFileFailed(file, exc);
                }

                @Override
                public FileVisitResult postVisitDirectory(final Path dir, IOException exc) throws IOException {
                    Objects.requireNonNull(dir);
                    // exc is set when listing the directory's entries failed; rethrowing it stops
                    // the walk before the directory is deleted.
                    if (exc != null) {
                        throw exc;
                    }
                    fileService.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (final InterruptedIOException e) {
            throw e;
        } catch (final IOException e) {
            throw new IOException(MessageFormat.format(strRes.getString("could.not.clear.folder.0"), payloadDir.toFile().getAbsolutePath()), e);
        }
    }
}
