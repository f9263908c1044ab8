/*
 * Writes a mount's index file to the main index location and copies it to every payload channel
 * location in one pass. openIndexOutput sorts the target files into a critical and a non-critical
 * group. Each group becomes one list channel guarded by its own abortion token: the main token for
 * the critical group and the local-copy token for the other. A split channel then feeds both
 * groups. The rest of the mount output is inherited from the parent class.
 */
package com.jalvelio.disk;

import com.jalvelio.common.AbortionToken;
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

class DiskBackupMountOutput extends DiskSharedMountOutput {

  /**
   * Kept here as well as passed to the parent, so openIndexOutput can guard each channel group
   * with its own token.
   */
  private final AbortionToken mainAbortionToken;
  private final AbortionToken localCopyAbortionToken;

  DiskBackupMountOutput(
      final UUID id,
      final Path indexOutputPath,
      final List<Channel> payloadOutputPaths,
      final FileService fileService,
      final AbortionToken mainAbortionToken,
      final AbortionToken localCopyAbortionToken) {

    super(
        id,
        indexOutputPath,
        payloadOutputPaths,
        fileService,
        "",
        mainAbortionToken,
        localCopyAbortionToken);

    this.mainAbortionToken = mainAbortionToken;
    this.localCopyAbortionToken = localCopyAbortionToken;
  }

  @Override
  public SeekableByteChannel openIndexOutput() throws IOException {
    final List<SeekableByteChannel> criticalChannels = Lists.newArrayList();
    final List<SeekableByteChannel> nonCriticalChannels = Lists.newArrayList();

    // The main index file is always critical and is opened first; CREATE with TRUNCATE_EXISTING
    // replaces any earlier index at that path instead of appending to it.
    final SeekableByteChannel backupHistoryIndex = fileService.newByteChannel(getIndexPath(),
        StandardOpenOption.CREATE,
        StandardOpenOption.TRUNCATE_EXISTING,
        StandardOpenOption.WRITE);
    criticalChannels.add(backupHistoryIndex);

    for (final Channel channel : payloadOutputPaths) {
      final Path path = getIndexPath(channel.getLocation());
      final OpenOption[] options =
          {StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE};
      // The channel's critical flag alone picks the inherited helper that opens the copy; the
      // critical helper is also given the non-critical list.
      if (channel.isCritical()) {
        addCriticalChannel(criticalChannels, nonCriticalChannels, path, options);
      } else {
        addNonCriticalChannels(nonCriticalChannels, path, options);
      }
    }
    // With no non-critical copies, the second half of the split channel is null rather than an
    // empty list channel. For example, one critical payload channel gives two critical channels
    // and a null second half.
    return new SeekableByteSplitChannel(
        new AbortableSeekableByteChannel(
            new SeekableByteListChannel(criticalChannels), mainAbortionToken),
        nonCriticalChannels.isEmpty() ? null
            : new AbortableSeekableByteChannel(
                new SeekableByteListChannel(nonCriticalChannels), localCopyAbortionToken));
  }

}
