/*
 * Reads index data from a seekable channel through a 64 KiB window, tracking a logical position
 * apart from the channel's position. Each read checks whether the requested bytes lie inside the
 * window and reloads it from the channel at the current position when they do not. seek and skip
 * only move the logical position, so no channel I/O happens until the next read.
 */
package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

public class RandomAccessIndexDataInput extends AbstractIndexDataInput implements SeekableIndexDataInput {

  private static final int BUFFER_SIZE = 65536;

  /**
   * Marks that no window has been loaded yet.
   */
  private static final int UNKNOWN_POSITION = -1;

  private final SeekableByteChannel channel;
  private final ByteBuffer buffer;

  /**
   * Channel offset of the first byte in the window.
   */
  private long bufferPosition = UNKNOWN_POSITION;
  private long position;

  public RandomAccessIndexDataInput(SeekableByteChannel channel) {
    Preconditions.checkNotNull(channel, "channel");
    this.channel = channel;
    this.buffer = ByteBuffer.allocate(BUFFER_SIZE);
  }

  private void shiftBuffer() throws IOException {
    // Reloads the window starting at the logical position; near the end of the channel it may hold
    // fewer bytes than the buffer size.
    channel.position(position);
    buffer.clear();
    channel.read(buffer);
    buffer.flip();
    bufferPosition = position;
  }

  private void ensureBuffered(short bytes) throws IOException {
    // Example: window at 0, position 65535, reading 2 bytes gives 65537 > 65536, so the window
    // reloads from 65535.
    if (bufferPosition == UNKNOWN_POSITION || position < bufferPosition || position + bytes > bufferPosition + BUFFER_SIZE) {
      shiftBuffer();
    }
  }

  @Override
  public byte readInt8() throws IOException {
    ensureBuffered((short) 1);
    // The buffer index is the logical position's offset inside the window.
    buffer.position((int) (position - bufferPosition));
    byte result = buffer.get();
    position++;
    return result;
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      // Chunks are capped at Short.MAX_VALUE, so each fits the short parameter and the 65536-byte
      // window.
      int chunk = Math.min(len, Short.MAX_VALUE);
      ensureBuffered((short) chunk);
      buffer.position((int) (position - bufferPosition));
      buffer.get(b, off, chunk);
      position += chunk;
      off += chunk;
      len -= chunk;
    }
  }

  @Override
  public long length() throws IOException {
    return channel.size();
  }

  public long position() {
    return position;
  }

  @Override
  public void seek(long position) {
    // No bounds check here; the window check runs on the next read.
    this.position = position;
  }

  @Override
  public void skip(int len) throws IOException {
    seek(position() + len);
  }

  @Override
  public void close() throws IOException {
    channel.close();
  }
}
