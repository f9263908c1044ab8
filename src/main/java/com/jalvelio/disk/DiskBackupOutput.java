/*
 * Writes a backup to disk: the layout and metadata go under the index output path, and the layout
 * is also copied to every payload channel location. open writes the layout as "<date>.layout.new".
 * done then writes it as "<date>.layout" and removes the ".new" copies from the payload locations,
 * so open is expected to come before done. Layout files go through a split channel that keeps
 * critical and non-critical targets apart under separate abortion tokens. Volume and mount outputs
 * reuse the same paths and tokens, and delete removes every output directory and reports all of
 * its failures together.
 */
package com.jalvelio.disk;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.channel.AbortableSeekableByteChannel;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.channel.SeekableByteListChannel;
import com.jalvelio.common.channel.SeekableByteSplitChannel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutWriter;
import com.jalvelio.scan.Volume;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskBackupOutput implements BackupOutput {

  private final Logger LOGGER = LoggerFactory.getLogger(DiskBackupOutput.class);

  /**
   * Root for the layout files and the meta directory, and the first directory that delete removes.
   */
  private final Path indexOutputPath;
  /**
   * Payload targets: each location gets a copy of the layout and is removed by delete. A critical
   * channel's failure stops the operation, while a non-critical channel's failure is tolerated.
   */
  private final List<Channel> payloadOutputPaths;
  /**
   * Prefix of every layout file name; for example, "b" with extension ".layout.new" gives
   * "b.layout.new".
   */
  private final String backupDateText;
  private final FileService fileService;
  private final ObjectMapper objectMapper;
  private final AbortionToken mainAbortionToken;
  /**
   * Aborted when a non-critical layout file cannot be opened; once it is aborted, openLayoutOutput
   * opens no further non-critical files.
   */
  private final AbortionToken localCopyAbortionToken;

  public DiskBackupOutput(
      final Path indexOutputPath,
      final List<Channel> payloadOutputPaths,
      final String backupDateText,
      final FileService fileService,
      final ObjectMapper objectMapper,
      final AbortionToken mainAbortionToken,
      final AbortionToken localCopyAbortionToken) {

    // payloadOutputPaths is iterated by openLayoutOutput, done and delete, so it must not be null
    // either, although it is not checked here.
    Preconditions.checkNotNull(indexOutputPath, "indexOutputPath");
    Preconditions.checkNotNull(backupDateText, "backupDateText");

    this.indexOutputPath = indexOutputPath;
    this.payloadOutputPaths = payloadOutputPaths;
    this.backupDateText = backupDateText;
    this.fileService = fileService;
    this.objectMapper = objectMapper;
    this.mainAbortionToken = mainAbortionToken;
    this.localCopyAbortionToken = localCopyAbortionToken;
  }

  @Override
  public BackupVolumeOutput openVolumeOutput(final Volume volume) {

    return new DiskBackupVolumeOutput(
        indexOutputPath, payloadOutputPaths, mainAbortionToken, localCopyAbortionToken);
  }

  private Path getLayoutPath(final Path parentPath,
                             final String extension) {
    return parentPath.resolve(backupDateText + extension);
  }

  /**
   * Deletes depth first, removing a directory's children before the directory itself so that it is
   * empty when deleted. Links are not followed, so a link to a directory is deleted as a link and
   * its target is left alone.
   */
  private void deleteRecursively(final Path path) throws IOException {
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      try (DirectoryStream<Path> children = fileService.newDirectoryStream(path)) {
        for (final Path child : children) {
          deleteRecursively(child);
        }
      }
    }
    fileService.delete(path);
  }

  /**
   * Opens the layout file under the index output path and at every payload location, grouped by
   * criticality, and returns one channel that writes to all of them.
   */
  private SeekableByteChannel openLayoutOutput(final String extension) throws IOException {
    // Opened before the loop, so if this throws, nothing else has been opened yet.
    final SeekableByteChannel historyLayout = fileService.newByteChannel(
        getLayoutPath(indexOutputPath, extension),
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE);
    final List<SeekableByteChannel> criticalChannels = Lists.newArrayList();
    final List<SeekableByteChannel> nonCriticalChannels = Lists.newArrayList();

    criticalChannels.add(historyLayout);

    for (final Channel channel : payloadOutputPaths) {
      if (channel.isCritical()) {
        try {
          criticalChannels.add(fileService.newByteChannel(getLayoutPath(channel.getLocation(), extension),
              StandardOpenOption.CREATE,
              StandardOpenOption.TRUNCATE_EXISTING,
              StandardOpenOption.WRITE));
        } catch (final IOException ex) {
          // Channels already opened in either list go to closeOpened together with the failure,
          // which then propagates; the caller gets no channel.
          DiskSharedMountOutput.closeOpened(ex, criticalChannels, nonCriticalChannels);
          throw ex;
        }
      } else {
        try {
          // Once the local-copy token is aborted, the remaining non-critical targets are skipped
          // rather than opened.
          if (!localCopyAbortionToken.isAborted()) {
            nonCriticalChannels.add(fileService.newByteChannel(getLayoutPath(channel.getLocation(), extension),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE));
          }
        }
        catch (final IOException ex) {
          // A non-critical open failure aborts the local-copy token instead of failing the call,
          // so later non-critical targets are skipped and the critical write goes on.
          localCopyAbortionToken.abort(ex);
        }
      }
    }
    // As in the mount output, the second half of the split channel is null when no non-critical
    // target was opened.
    return new SeekableByteSplitChannel(
        new AbortableSeekableByteChannel(
            new SeekableByteListChannel(criticalChannels), mainAbortionToken),
        nonCriticalChannels.isEmpty() ? null
            : new AbortableSeekableByteChannel(
                new SeekableByteListChannel(nonCriticalChannels), localCopyAbortionToken));
  }

  @Override
  public void open(final Layout layout) throws IOException {

    Preconditions.checkNotNull(layout, "layout");

    // try-with-resources closes the writer even when write throws, and the write error still
    // reaches the caller.
    try (final LayoutWriter writer = new LayoutWriter(objectMapper,
        new BufferedSeekableByteChannelDataOutput(openLayoutOutput(".layout.new")))) {

      writer.write(layout);
    }
  }

  @Override
  public void done(final Layout layout) throws IOException {

    Preconditions.checkNotNull(layout, "layout");

    // The final layout is written first and the ".layout.new" copies are removed only afterwards,
    // so a failure here leaves those copies in place.
    try (final LayoutWriter writer = new LayoutWriter(objectMapper,
        new BufferedSeekableByteChannelDataOutput(openLayoutOutput(".layout")))) {

      writer.write(layout);
    }

    // Only the payload locations are cleaned here, and the ".layout.new" under the index output
    // path is left alone. deleteIfExists lets a location without the file pass.
    for (final Channel channel : payloadOutputPaths) {
      try {
        fileService.deleteIfExists(getLayoutPath(channel.getLocation(), ".layout.new"));
      } catch (final IOException ex) {
        // A critical location's failure aborts done; a non-critical one is only logged at debug
        // level and the loop continues.
        if (channel.isCritical()) {
          throw ex;
        }
        LOGGER.debug(MessageFormat.format("Could not remove file {0}", channel.getLocation()), ex);
      }
    }
  }

  @Override
  public void delete() throws IOException {
    // The first failure is kept and each later one is added to it as suppressed, so every
    // directory is attempted before anything is thrown.
    IOException exception = null;
    final List<Path> outputPaths = Lists.newArrayList();

    // The index output path comes first, followed by each payload location in list order.
    outputPaths.add(indexOutputPath);
    outputPaths.addAll(
        payloadOutputPaths.stream()
            .map(Channel::getLocation)
            .collect(Collectors.toList()));

    for (final Path outputPath : outputPaths) {
      try {
        // The directory's contents are deleted recursively and the directory itself afterwards; if
        // listing fails, that path counts as a failure and the remaining paths are still tried.
        try (DirectoryStream<Path> lastTmpDirStream = fileService.newDirectoryStream(outputPath)) {

          for (final Path p : lastTmpDirStream) {
            deleteRecursively(p);
          }
        }
        fileService.delete(outputPath);
      }
      catch (final IOException ex) {
        if (exception == null) {
          exception = ex;
        } else {
          //noinspection ThrowableResultOfMethodCallIgnored
          exception.addSuppressed(ex);
        }
      }
    }

    if (exception != null) {
      throw exception;
    }
  }

  @Override
  public Path getMetaPath() {
    // Metadata lives in a "meta" directory directly under the index output path.
    return indexOutputPath.resolve("meta");
  }

  @Override
  public void saveMeta(final TreePath path,
               final byte[] contents) throws IOException {

    MetaItem.warnIfExceeded(path, contents.length);

    final Path metaPath = getMetaPath();
    // The tree path's segments are joined with the platform separator, so a tree path a, b.c lands
    // at meta/a/b.c on a slash-separated system.
    final Path metaFilePath = metaPath.resolve(path.getFullPath(Joiner.on(File.separatorChar)));
    final Path parent = metaFilePath.getParent();

    // getParent may return null, so a null parent is reported as an exception instead of being
    // dereferenced.
    if (parent == null) {
      throw new PossibleNullPointerDereferenceException("parent");
    }

    // Missing parent directories are created on demand, so nested tree paths need no prior setup.
    if (!fileService.exists(parent)) {
      fileService.createDirectories(parent);
    }
    fileService.write(metaFilePath, contents);
  }

}
