/*
 * Link input that offers no data stream and no metadata and holds nothing to release, so each call
 * gives a constant answer.
 */
package com.jalvelio.disk;

import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MetaResult;

import java.io.IOException;
import java.util.Optional;

public class DiskLinkInput implements LinkInput {

  @Override
  public Optional<ItemStream> readStream() throws IOException {
    return Optional.empty();
  }

  @Override
  public MetaResult readMeta() throws IOException {
    return MetaResult.EMPTY;
  }

  @Override
  public void close() throws IOException {
    // Do nothing
  }

}
