package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

public class SequentialIndexDataInput extends AbstractIndexDataInput {

  private final SequentialInput input;
  /**
   * Counts the bytes consumed through this object from 0. It is not asked of the underlying
   * stream.
   */
  private long position;

  public SequentialIndexDataInput(InputStream input) {
    this(new BufferedSequentialInputStream(input));
  }

  public SequentialIndexDataInput(SeekableByteChannel input) {
    this(new BufferedSequentialInputChannel(input));
  }

  public SequentialIndexDataInput(SequentialInput input) {
    Preconditions.checkNotNull(input, "input");
    this.input = input;
  }

  @Override
  public byte readInt8() throws IOException {
    byte b = input.read();
    position++;
    return b;
  }

  public void readFully(byte[] b, int off, int len) throws IOException {
    input.read(b, off, len);
    position += len;
  }

  public long position() {
    return position;
  }

  @Override
  public void skip(int len) throws IOException {
    input.skip(len);
    // Advances by len, the same as reads do, so position() stays in step.
    position += len;
  }

  @Override
  public void close() throws IOException {
    input.close();
  }
}
