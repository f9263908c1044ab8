/*
 * Builds and opens the output files of one backup mount. The index, index-chunk and cache files
 * sit under one directory and each opens as a single truncating channel. The payload index,
 * container and missing-payload outputs open one file per payload location. Those files are sorted
 * into critical and non-critical groups and merged into one split channel, and each group is tied
 * to its own abortion token. A critical open failure closes everything opened so far and rethrows,
 * while a non-critical failure only aborts the local-copy token. deleteEmptyOutput removes every
 * file name these methods produce.
 */
package com.jalvelio.disk;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.channel.AbortableSeekableByteChannel;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.channel.SeekableByteListChannel;
import com.jalvelio.common.channel.SeekableByteSplitChannel;
import com.jalvelio.common.file.FileService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;

/**
 * File names derive from id and suffix. With suffix .rollup, the index, chunks and cache go to
 * <id>.index.rollup, <id>.index.chunks.rollup and <id>.cache.rollup under indexOutputPath. Each
 * payload location gets <id>.pi.rollup, <id>.pc.rollup and <id>.missing.rollup.
 */
class DiskSharedMountOutput implements BackupMountOutput {

    /**
     * The string form of this UUID starts every file name, so two outputs with different ids never
     * share a file.
     */
    private final UUID id;
    private final Path indexOutputPath;
    /**
     * Each entry gives a location and a critical flag, and every payload open method walks them in
     * list order.
     */
    final List<Channel> payloadOutputPaths;
    protected final FileService fileService;
    private final String suffix;
    /**
     * Tied to the critical payload group, so its abort state governs the main output.
     */
    private final AbortionToken mainAbortionToken;
    /**
     * Tied to the non-critical group, and also recorded on and checked while opening non-critical
     * targets.
     */
    private final AbortionToken localCopyAbortionToken;

    DiskSharedMountOutput(UUID id,
                          Path indexOutputPath,
                          List<Channel> payloadOutputPaths,
                          FileService fileService,
                          String suffix,
                          AbortionToken mainAbortionToken,
                          AbortionToken localCopyAbortionToken) {
        this.id = id;
        this.indexOutputPath = indexOutputPath;
        this.payloadOutputPaths = payloadOutputPaths;
        this.fileService = fileService;
        this.suffix = suffix;
        this.mainAbortionToken = mainAbortionToken;
        this.localCopyAbortionToken = localCopyAbortionToken;
    }

    @Override
    public Path getIndexPath() {
        // With suffix ".rollup" this resolves to indexOutputPath/<id>.index.rollup, and
        // getIndexSize reads the size of that file.
        return indexOutputPath.resolve(id.toString() + ".index" + suffix);
    }

    /**
     * Uses the same file name as getIndexPath, but resolved under the given payload location.
     */
    protected Path getIndexPath(Path payloadOutputPath) {
        return payloadOutputPath.resolve(id.toString() + ".index" + suffix);
    }

    private Path getIndexChunksPath() {
        return indexOutputPath.resolve(id.toString() + ".index.chunks" + suffix);
    }

    private Path getCachePath() {
        return indexOutputPath.resolve(id.toString() + ".cache" + suffix);
    }

    Path getPayloadOutputIndexPath(Path payloadOutputPath) {
        // Produces the same path as getIndexPath(Path), and deleteEmptyOutput uses this form for
        // each payload location.
        return payloadOutputPath.resolve(id.toString() + ".index" + suffix);
    }

    private Path getPayloadOutputPayloadIndexPath(Path payloadOutputPath) {
        return payloadOutputPath.resolve(id.toString() + ".pi" + suffix);
    }

    private Path getPayloadOutputPayloadMissingPath(Path payloadOutputPath) {
        return payloadOutputPath.resolve(id.toString() + ".missing" + suffix);
    }

    private Path getPayloadOutputPayloadContainerPath(Path payloadOutputPath) {
        return payloadOutputPath.resolve(id.toString() + ".pc" + suffix);
    }

    /**
     * None of the three single-file outputs is wrapped in an abortion token, and the caller owns
     * the returned channel.
     */
    @Override
    public SeekableByteChannel openIndexChunkOutput() throws IOException {
        // TRUNCATE_EXISTING empties an earlier file of the same name instead of appending to it.
        return fileService.newByteChannel(getIndexChunksPath(),
            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE});
    }

    @Override
    public SeekableByteChannel openIndexOutput() throws IOException {
        return fileService.newByteChannel(getIndexPath(),
            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE});
    }

    @Override
    public SeekableByteChannel openCacheOutput() throws IOException {
        return fileService.newByteChannel(getCachePath(),
            new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE});
    }

    @Override
    public SeekableByteChannel openPayloadIndexOutput() throws IOException {
        // These lists hold the channels opened so far, so a later critical failure can close them.
        final List<SeekableByteChannel> criticalChannels = Lists.newArrayList();
        final List<SeekableByteChannel> nonCriticalChannels = Lists.newArrayList();

        for (Channel channel : payloadOutputPaths) {
            final Path path = getPayloadOutputPayloadIndexPath(channel.getLocation());
            // Only the payload index is opened with READ as well as WRITE.
            final OpenOption[] options = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.READ, StandardOpenOption.WRITE};
            // Every location's critical flag decides whether a failure here aborts the whole call
            // or only the local copy.
            if (channel.isCritical()) {
                addCriticalChannel(criticalChannels, nonCriticalChannels, path, options);
            } else {
                addNonCriticalChannels(nonCriticalChannels, path, options);
            }
        }
        // All critical targets and every non-critical target that opened are written through one
        // combined channel.
        return constructSplitChannel(criticalChannels, nonCriticalChannels);
    }

    @Override
    public SeekableByteChannel openPayloadContainerOutput() throws IOException {
        final List<SeekableByteChannel> criticalChannels = Lists.newArrayList();
        final List<SeekableByteChannel> nonCriticalChannels = Lists.newArrayList();

        for (Channel channel : payloadOutputPaths) {
            final Path path = getPayloadOutputPayloadContainerPath(channel.getLocation());
            // Unlike the payload index, the container is opened for writing only.
            final OpenOption[] options = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE};
            if (channel.isCritical()) {
                addCriticalChannel(criticalChannels, nonCriticalChannels, path, options);
            } else {
                addNonCriticalChannels(nonCriticalChannels, path, options);
            }
        }
        return constructSplitChannel(criticalChannels, nonCriticalChannels);
    }

    @Override
    public SeekableByteChannel openPayloadMissingOutput() throws IOException {
        final List<SeekableByteChannel> criticalChannels = Lists.newArrayList();
        final List<SeekableByteChannel> nonCriticalChannels = Lists.newArrayList();

        for (Channel channel : payloadOutputPaths) {
            final Path path = getPayloadOutputPayloadMissingPath(channel.getLocation());
            final OpenOption[] options = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE};
            if (channel.isCritical()) {
                addCriticalChannel(criticalChannels, nonCriticalChannels, path, options);
            } else {
                addNonCriticalChannels(nonCriticalChannels, path, options);
            }
        }
        return constructSplitChannel(criticalChannels, nonCriticalChannels);
    }

    @Override
    public long getIndexSize() throws IOException {
        // Measures only the file under indexOutputPath, not the per-location files of the same
        // name.
        return fileService.size(getIndexPath());
    }

    @Override
    public void deleteEmptyOutput() throws IOException {
        // The three files under indexOutputPath are queued before any per-location file.
        final List<Path> deleteList = Lists.newArrayList();
        deleteList.add(getIndexPath());
        deleteList.add(getIndexChunksPath());
        deleteList.add(getCachePath());

        // Each payload location contributes its index, payload index, container and missing-payload file.
        payloadOutputPaths.forEach(channel -> {
            final Path location = channel.getLocation();
            deleteList.add(getPayloadOutputIndexPath(location));
            deleteList.add(getPayloadOutputPayloadIndexPath(location));
            deleteList.add(getPayloadOutputPayloadContainerPath(location));
            deleteList.add(getPayloadOutputPayloadMissingPath(location));
        });

        // Try every path, then rethrow the first failure with the rest suppressed
        IOException exception = null;
        for (Path path : deleteList) {
            try {
                fileService.deleteIfExists(path);
            } catch (IOException ex) {
                if (exception == null) {
                    // With three failing deletes, the first IOException is thrown and the other
                    // two are attached to it as suppressed.
                    exception = ex;
                } else {
                    exception.addSuppressed(ex);
                }
            }
        }
        if (exception != null) {
            throw exception;
        }
    }

    private SeekableByteChannel constructSplitChannel(List<SeekableByteChannel> criticalChannels,
                                                      List<SeekableByteChannel> nonCriticalChannels) {
        // An empty group is passed as null. Critical targets are tied to mainAbortionToken and
        // non-critical targets to localCopyAbortionToken, so each group has its own token.
        return new SeekableByteSplitChannel(criticalChannels.isEmpty() ? null :
            new AbortableSeekableByteChannel(new SeekableByteListChannel(criticalChannels), mainAbortionToken),
            nonCriticalChannels.isEmpty() ? null :
                new AbortableSeekableByteChannel(new SeekableByteListChannel(nonCriticalChannels), localCopyAbortionToken));
    }

    /**
     * Closes the channels opened so far in both groups and hands cause to
     * Closeables.closeSuppressed for each list.
     */
    static void closeOpened(IOException cause,
                            List<SeekableByteChannel> criticalChannels,
                            List<SeekableByteChannel> nonCriticalChannels) {
        Closeables.closeSuppressed(cause, criticalChannels);
        Closeables.closeSuppressed(cause, nonCriticalChannels);
    }

    // A critical target that cannot be opened fails the whole call with its IOException, after the
    // targets opened so far are closed
    void addCriticalChannel(List<SeekableByteChannel> criticalChannels, List<SeekableByteChannel> nonCriticalChannels,
                            Path path, OpenOption... options) throws IOException {
        try {
            // A channel that fails to open is never added, so only the channels opened before it
            // are closed. With A critical, B non-critical and C critical, a failure at C closes A
            // and B and then rethrows.
            criticalChannels.add(fileService.newByteChannel(path, options));
        } catch (IOException e) {
            closeOpened(e, criticalChannels, nonCriticalChannels);
            // Rethrowing stops the caller's loop, so no split channel is built and later locations
            // are never opened.
            throw e;
        }
    }

    // A failure on a non-critical target aborts the local copy instead of the whole output
    void addNonCriticalChannels(List<SeekableByteChannel> nonCriticalChannels, Path path, OpenOption... options) {
        try {
            // Once the local copy is aborted, the remaining non-critical targets are skipped
            // rather than opened.
            if (!localCopyAbortionToken.isAborted()) {
                // Channels opened before an abort stay in the list, so they still reach the split
                // channel under the aborted token.
                nonCriticalChannels.add(fileService.newByteChannel(path, options));
            }
        } catch (IOException e) {
            // The exception is stored on the token instead of being thrown. The loop goes on, and
            // later non-critical locations are skipped by the check above, while critical ones
            // still open.
            localCopyAbortionToken.abort(e);
        }
    }
}
