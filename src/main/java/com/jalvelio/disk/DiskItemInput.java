/*
 * Gives the scanner a regular file's content. The first readStream opens the file at the item's
 * physical path and wraps it in a decoupled stream sized by the item's size; later calls return
 * empty. Hard links and metadata are never reported, and close does nothing, leaving closing to
 * the returned data stream.
 */
package com.jalvelio.disk;

import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public class DiskItemInput implements ItemInput {

  protected final ScanItem item;
  private final DecoupledStreamProvider decoupledStreamProvider;
  /**
   * Set before the file is opened, so the file is opened at most once; if the open fails, a later
   * call returns empty instead of retrying.
   */
  private boolean dataRead;

  public DiskItemInput(
      final ScanItem item, final DecoupledStreamProvider decoupledStreamProvider) {

    this.item = item;
    this.decoupledStreamProvider = decoupledStreamProvider;
  }

  @Override
  public Optional<HardLink> readHardLink() {

    return Optional.empty();
  }

  @Override
  public MetaResult readMeta() throws IOException {

    return MetaResult.EMPTY;
  }

  @Override
  public Optional<ItemStream> readStream() throws IOException {

    if (dataRead) {
      return Optional.empty();
    }

    dataRead = true;
    // Throws an IOException if the physical path cannot be opened as a file.
    final FileInputStream fileInputStream = new FileInputStream(item.getPhysicalPath());
    final InputStream inputStream =
        decoupledStreamProvider.getStream(item.getSize(), fileInputStream);
    return Optional.of(new DiskItemDataStream(inputStream));
  }

  @Override
  public void close() throws IOException {

  }

}
