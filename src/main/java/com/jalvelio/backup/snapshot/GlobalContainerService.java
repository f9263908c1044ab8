/*
 * Writes large files into per-account global containers whose location depends only on content.
 * `check` decides by size whether a file goes here. `createMountPointEntryWriter` then returns a
 * full-entry writer backed by an inner payload writer. That writer streams a full payload into a
 * temporary file under the global folder. When the thumbprint arrives, it rewrites the file's
 * encrypted key list so it is keyed by the content hash instead of the backup key. It then moves
 * the file to a path derived from hash and size. `startFullPayloadEntry` must run before
 * `writeThumbprintEntry`, because it opens the file and records the key list offset.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.payload.AbstractMountPointPayloadWriter;
import com.jalvelio.backup.payload.FullMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchPayloadEntryWriter;
import com.jalvelio.cloud.ProgressCallback;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataInput;
import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.channel.InvalidChunkStreamKeyListCountException;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadEntryWriter;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadWriter;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataOutput;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.CopyOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalContainerService implements Closeable {
  private static final Logger LOGGER = LoggerFactory.getLogger(GlobalContainerService.class);
  public static final String globalDirName = ".global";
  /**
   * Random per service instance; names the temporary file, so every writer from this service
   * reuses the same temporary path.
   */
  private final UUID uuid = UUID.randomUUID();
  private final FileService fileService;
  private final Path globalPath;
  private final long threshold;
  private final SecureKey backupKey;
  private final SecurityService encryptionService;
  private final ChunkCompression compression;
  private final ProgressCallback progress;
  /**
   * Replaced on each createMountPointEntryWriter call; close only reaches the latest writer.
   */
  private GlobalMountPointPayloadWriter payloadWriter;
  private final GlobalContainerFunctions globalContainerFunctions;

  GlobalContainerService(
      GlobalContainerConfiguration globalContainerConfiguration,
      UUID accountId,
      SecureKey backupKey,
      SecurityService encryptionService,
      ChunkCompression compression,
      ProgressCallback progress) {
    // Same layout as GlobalContainerFunctions.computeGlobalPathFromLocalCopyPath:
    // root/accountId/.global.
    this.globalPath =
        globalContainerConfiguration.getPath().resolve(accountId.toString()).resolve(globalDirName);
    this.fileService = globalContainerConfiguration.getFileService();
    this.threshold = globalContainerConfiguration.getThreshold();
    this.backupKey = backupKey;
    this.encryptionService = encryptionService;
    this.compression = compression;
    this.progress = progress;
    this.globalContainerFunctions = new GlobalContainerFunctions();
  }

  /**
   * Inclusive: with threshold 1000, size 1000 gives true and 999 gives false.
   */
  public boolean check(long size) {
    return size >= threshold;
  }

  MountPointPayloadEntryWriter createMountPointEntryWriter(
      MissingEntryTracker missingEntryTracker,
      AbortionToken abortionToken,
      MountPointPayloadEntryWriter.Type type) {
    // Closes the previous writer's channel before the field is overwritten, so it is not left open
    // and unreachable.
    suppressedClose();
    this.payloadWriter = new GlobalMountPointPayloadWriter(missingEntryTracker);
    return new FullMountPointPayloadEntryWriter(
        payloadWriter, missingEntryTracker, abortionToken, type);
  }

  @Override
  public void close() throws IOException {
    suppressedClose();
  }

  /**
   * IO errors are logged at debug level and swallowed, so close() does not throw them despite its
   * signature.
   */
  private void suppressedClose() {
    if (payloadWriter != null) {
      try {
        payloadWriter.close();
      } catch (IOException e) {
        LOGGER.debug("Could not close internal stream for payload writer", e);
      }
    }
  }

  private class GlobalMountPointPayloadWriter extends AbstractMountPointPayloadWriter {
    private final MissingEntryTracker missingEntryTracker;
    private Path temporaryPath;
    private PayloadWriter payloadWriter;
    private SeekableByteChannel globalContainerChannel;
    private long keyListPosition;

    private GlobalMountPointPayloadWriter(MissingEntryTracker missingEntryTracker) {
      this.missingEntryTracker = missingEntryTracker;
    }

    @Override
    protected PatchPayloadEntryWriter startFullPayloadEntry(int itemId) throws IOException {
      // The temporary file sits inside the global folder, keeping it under the same root as its
      // final path for the atomic move.
      temporaryPath = globalPath.resolve(uuid.toString());
      fileService.createDirectories(temporaryPath.getParent());
      try {
        // TRUNCATE_EXISTING discards bytes left at the shared temporary name by an earlier writer.
        final OpenOption[] options = {
          StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING
        };
        globalContainerChannel = fileService.newByteChannel(temporaryPath, options);
        SeekableByteChannelSnapshotDataOutput output = new SeekableByteChannelSnapshotDataOutput(
            new ProgressTrackingChannel(globalContainerChannel, progress));
        payloadWriter = new PayloadWriter(backupKey, encryptionService, compression, output);
        final PayloadHeader payloadContainerHeader =
            PayloadHeader.newPayloadContainer((short) 0, PayloadType.FULL);
        // The header is written before the position is read, so the offset counts from the
        // header's end; a header ending at byte 40 puts the key list count at 40 + 11 = 51.
        payloadWriter.writeHeader(payloadContainerHeader);
        // The key list follows the header, the entry header (type, item id, entry type) and the
        // chunk stream's magic and version.
        keyListPosition = output.position() + 1 + 4 + 1 + 4 + 1;
        // The entry is started with item id 0 whatever itemId was passed in.
        PayloadEntryWriter payloadEntryWriter = payloadWriter.startFullPayloadEntry(0);
        return new PatchPayloadEntryWriter(
            () -> {}, payloadEntryWriter, DummyCapture.INSTANCE, TimeoutTimer.DISABLED);
      } catch (NoSuchPaddingException | NoSuchAlgorithmException e) {
        // Checked cipher-setup exceptions surface as PayloadWriterCreationException.
        throw new PayloadWriterCreationException(e);
      }
    }

    @Override
    protected PatchPayloadEntryWriter startPatchPayloadEntry(int itemId, Thumbprint thumbprint)
        throws IOException {
      // Only full entries can be written to a global container; patch entries and per-size entry
      // writers are rejected.
      throw new IllegalStateException();
    }

    @Override
    public MountPointPayloadEntryWriter createEntryWriter(long size, OptionalInt baseItemId) {
      throw new IllegalStateException();
    }

    @Override
    public void entrySkipped(int baseItemId, int currentId) throws IOException {
      // Skips are still recorded so the tracker knows which items are absent.
      missingEntryTracker.entrySkipped(baseItemId, currentId);
    }

    @Override
    public void serviceHeartbeat() throws IOException {}

    @Override
    public void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> references)
        throws IOException {}

    @Override
    public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {
      // Completion point: the end marker is written and the writer closed, then the file is
      // reopened for the key rewrite and moved, in that order.
      payloadWriter.writeEndOfEntries();
      payloadWriter.close();
      updateAndMove(thumbprint);
    }

    private void updateAndMove(Thumbprint thumbprint) throws IOException {
      // The key list is rewritten before the move, so the file only appears at its final path once
      // it is keyed by the content hash.
      updateContainerKey(thumbprint);
      byte[] globalHash = globalContainerFunctions.computeGlobalHash(thumbprint);
      // The target depends only on thumbprint hash and size, so equal content from different
      // backups maps to the same path.
      Path targetPath = globalContainerFunctions.computeGlobalPath(globalPath, globalHash);
      // Creates the two hex-pair parent folders of the fan-out if absent.
      fileService.createDirectories(targetPath.getParent());
      fileService.move(
          temporaryPath, targetPath, new CopyOption[] {StandardCopyOption.ATOMIC_MOVE});
    }

    private void updateContainerKey(Thumbprint thumbprint) throws IOException {
      final OpenOption[] options = {
        StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE
      };
      try (SeekableByteChannel channel = fileService.newByteChannel(temporaryPath, options)) {
        // 65,536 bytes hold the encrypted list read below for up to 2047 keys (28 + 32 × 2047 =
        // 65,532).
        byte[] buffer = new byte[256 * 256];
        BufferedSeekableByteChannelDataInput dataInput =
            new BufferedSeekableByteChannelDataInput(channel);
        channel.position(keyListPosition);
        // The count is a signed 16-bit value; zero or negative counts are rejected before any key
        // bytes are read.
        short keyCount = dataInput.readInt16();
        if (keyCount <= 0) {
          throw new InvalidChunkStreamKeyListCountException(keyCount);
        }
        // An encrypted list of n keys is 28 + 32n bytes; for 3 keys that is 124.
        dataInput.readFully(buffer, 0, 28 + 32 * keyCount);
        ImmutableList<SecureKey> secureKeys =
            encryptionService.decryptKeyList(backupKey, buffer, keyCount);
        Hash hash = thumbprint.getHash();
        SecureKey hashKey = new SecureKey(hash.getData());
        byte[] encryptedKeyList = encryptionService.encryptKeyList(hashKey, secureKeys);
        BufferedSeekableByteChannelDataOutput dataOutput =
            new BufferedSeekableByteChannelDataOutput(channel);
        // Rewinds to the count's offset so the new list overwrites the old count and list in
        // place.
        channel.position(keyListPosition);
        // The new list must be 30 + 32n bytes, equal to the old 2-byte count plus 28 + 32n list (3
        // keys: 126 = 2 + 124), so no bytes after the key list are overwritten.
        Preconditions.checkState(
            encryptedKeyList.length == 30 + 32 * keyCount,
            "expected key list sizes to match");
        dataOutput.writeData(encryptedKeyList);
        // The output is buffered, so it must be flushed before try-with-resources closes the
        // channel.
        dataOutput.flush();
      }
    }

    @Override
    public void writeEndOfEntries() throws IOException {
      // nop
    }

    @Override
    public void close() throws IOException {
      // Closes only the channel opened in startFullPayloadEntry; the isOpen check lets close run
      // more than once.
      if (globalContainerChannel != null && globalContainerChannel.isOpen()) {
        globalContainerChannel.close();
      }
    }
  }
}
