/*
 * Reads index data strictly forward from a SequentialInput and counts consumed bytes to answer
 * position(). The stream and channel constructors wrap their source in a buffered SequentialInput.
 * Each extra map is read in full and then checked by an ExtraDataKeyFilter, and maps it rejects
 * are returned as empty maps.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;

public class SequentialIndexDataInput extends AbstractIndexDataInput {

  private final SequentialInput input;
  private final ExtraDataKeyFilter extraDataKeyFilter;
  /**
   * Bytes consumed since construction, counted from 0 by every read and skip.
   */
  private long position;

  public SequentialIndexDataInput(InputStream input) {
    this(new BufferedSequentialInputStream(input));
  }

  public SequentialIndexDataInput(SeekableByteChannel input) {
    this(new BufferedSequentialInputChannel(input));
  }

  public SequentialIndexDataInput(SequentialInput input) {
    // Uses the default filter when none is given.
    this(ExtraDataKeyFilter.DEFAULT, input);
  }

  /**
   * Extra maps that the filter rejects are read as empty maps; strRes is kept for the messages of
   * callers that pass it.
   */
  public SequentialIndexDataInput(ExtraDataKeyFilter extraDataKeyFilter, SeekableByteChannel input, StringResource strRes) {
    this(extraDataKeyFilter, new BufferedSequentialInputChannel(input));
  }

  private SequentialIndexDataInput(ExtraDataKeyFilter extraDataKeyFilter, SequentialInput input) {
    Preconditions.checkNotNull(input, "input");
    this.input = input;
    this.extraDataKeyFilter = Preconditions.checkNotNull(extraDataKeyFilter, "extraDataKeyFilter");
  }

  @Override
  public ExtraMap readExtraMap(ExtraMapCache cache) throws IOException {
    // The map is read in full before filtering, so the stream stays aligned even when the map is
    // dropped.
    ExtraMap extraMap = super.readExtraMap(cache);
    return extraDataKeyFilter.accept(extraMap) ? extraMap : ExtraMap.empty();
  }

  @Override
  public byte readInt8() throws IOException {
    byte b = input.read();
    // Every byte read advances the count, which the reader uses for callback positions.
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
    // Skipped bytes count toward the position like read bytes.
    position += len;
  }

  @Override
  public void close() throws IOException {
    input.close();
  }
}
