/*
 * Adapts a file's input stream to the item data stream interface. It reports itself as file data
 * rather than metadata, and it sends each visitor to that visitor's overload for this type. Reads
 * fill the buffer's backing array.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class DiskItemDataStream implements ItemDataStream {

  private final InputStream inputStream;

  DiskItemDataStream(final InputStream inputStream) {

    this.inputStream = inputStream;
  }

  @Override
  public boolean isMeta() {

    return false;
  }

  @Override
  public boolean accept(final ItemStreamBooleanVisitor visitor) throws IOException {

    return visitor.visit(this);
  }

  @Override
  public <T> T accept(final ItemStreamObjectVisitor<T> visitor) throws IOException {

    return visitor.visit(this);
  }

  @Override
  public int read(final ByteBuffer buffer) throws IOException {

    // Fills the whole backing array from index 0, whatever the buffer's position and limit, so the
    // buffer must be array-backed. ByteStreams.read keeps reading until the array is full or the
    // stream ends, so a short count means end of stream and 0 is returned at the end.
    final byte[] array = buffer.array();
    return ByteStreams.read(inputStream, array, 0, array.length);
  }

  @Override
  public void close() throws IOException {

    inputStream.close();
  }

}
