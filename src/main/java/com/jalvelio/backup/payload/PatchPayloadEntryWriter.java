/*
 * Writes one payload entry as a chunk stream. Consecutive parent-chunk lengths are merged into one
 * pending copy block, which is written before the next data chunk, once it reaches the maximum
 * size, or at end of payload. Each step services a heartbeat once the timer expires. writeHeader
 * enables capture; writeEndOfPayload commits and releases it, while revert resets it or reverts
 * the underlying writer.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.Capturer;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.snapshot.HeartbeatWriter;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadEntryWriter;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchPayloadEntryWriter {

  private static final Logger LOGGER = LoggerFactory.getLogger(PatchPayloadEntryWriter.class);

  /**
   * 1024 * 1024 * 1024 = 1073741824 bytes, which still fits in an int.
   */
  public static final int DEFAULT_MAX_COPY_BLOCK_SIZE = 1024 * 1024 * 1024;

  private final int maximumCopyBlockSize;

  private final HeartbeatWriter heartbeatWriter;
  private final PayloadEntryWriter writer;
  private final TimeoutTimer heartbeatTimer;
  private final Capturer capturer;
  /**
   * Total length of parent chunks not yet written; zero means none are pending.
   */
  private int copyBlockLen;

  public PatchPayloadEntryWriter(
      HeartbeatWriter heartbeatWriter,
      PayloadEntryWriter writer,
      Capturer capturer,
      TimeoutTimer heartbeatTimer) {

    this(heartbeatWriter, writer, capturer, heartbeatTimer, DEFAULT_MAX_COPY_BLOCK_SIZE);
  }

  public PatchPayloadEntryWriter(
      HeartbeatWriter heartbeatWriter,
      PayloadEntryWriter writer,
      Capturer capturer,
      TimeoutTimer heartbeatTimer,
      int maximumCopyBlockSize) {

    Preconditions.checkNotNull(heartbeatWriter, "heartbeatWriter");
    Preconditions.checkNotNull(writer, "writer");

    this.heartbeatWriter = heartbeatWriter;
    this.writer = writer;
    this.capturer = capturer;
    this.heartbeatTimer = heartbeatTimer;
    this.maximumCopyBlockSize = maximumCopyBlockSize;
  }

  private void serviceHeartbeat() throws IOException {

    if (!this.heartbeatTimer.expired()) {
      return;
    }

    if (this.capturer.isCapturing()) {

      // While capturing, the heartbeat entry is written with capture switched off and then
      // switched back on.
      this.capturer.disableCapture();

      LOGGER.debug("Sending payload heartbeat entry.");

      this.heartbeatWriter.writeHeartbeatEntry();

      this.capturer.enableCapture();

    } else {

      LOGGER.debug("Sending parent chunk to reset the heartbeat count.");

      // When not capturing, a heartbeat chunk goes through the entry writer instead of a separate
      // entry.
      this.writer.writeHeartbeatChunk();
    }
  }

  public void writeHeader() throws IOException {

    this.capturer.reset();
    this.capturer.enableCapture();

    this.writer.writePayloadEntryHeader();

    this.capturer.mark();

    this.writer.writeChunkStreamHeader();

    serviceHeartbeat();
  }

  public int writeDataChunk(Chunk dataChunk) throws IOException {

    // Pending parent lengths are written first, so the chunk order matches the block order.
    flushCopyBlock();

    var written = this.writer.writeChunk(dataChunk);

    serviceHeartbeat();

    return written;
  }

  public void writeParentChunk(int len) throws IOException {

    Preconditions.checkArgument(len > 0, "parent chunk length must be positive");

    // With the 1 GiB limit, two parent lengths of 512 MiB reach the limit and flush one 1 GiB
    // parent chunk; smaller totals keep waiting.
    this.copyBlockLen += len;

    if (this.copyBlockLen >= this.maximumCopyBlockSize) {

      flushCopyBlock();
    }

    serviceHeartbeat();
  }

  public PayloadEntryReference writeEndOfPayload() throws IOException {

    serviceHeartbeat();

    flushCopyBlock();

    var reference = this.writer.writeEndOfPayload();

    // Capture is committed, released and disabled only if it is active; otherwise the reference is
    // returned as is.
    if (this.capturer.isCapturing()) {

      this.capturer.commit();
      this.capturer.release();
      this.capturer.disableCapture();
    }

    return reference;
  }

  public void revert() throws IOException {

    serviceHeartbeat();

    if (this.capturer.isCapturing()) {

      this.capturer.reset();
      this.capturer.disableCapture();

    } else {

      this.writer.revert();
    }
  }

  private void flushCopyBlock() throws IOException {

    // The length is reset to zero after writing, so each pending block is written once.
    if (this.copyBlockLen <= 0) {
      return;
    }

    this.writer.writeChunk(Chunk.parentChunk(this.copyBlockLen));
    this.copyBlockLen = 0;
  }
}
