/*
 * Creates the per-item inputs for a mount read straight from disk: files become inputs that read
 * through the mount's decoupled stream provider, and links become inputs with no content.
 */
package com.jalvelio.disk;

import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.LinkInput;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanLink;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskMountInput implements MountInput {

  protected static final Logger LOGGER = LoggerFactory.getLogger(DiskMountInput.class);

  /**
   * One provider per mount input, handed to every file input it creates, so all files of the mount
   * read through it.
   */
  protected final DecoupledStreamProvider decoupledStreamProvider;

  /**
   * Protected, so it can be called from this package, as DiskMountInputFactory does, or from
   * subclasses.
   */
  protected DiskMountInput(
      final DecoupledStreamProvider decoupledStreamProvider) {

    this.decoupledStreamProvider = decoupledStreamProvider;
  }

  @Override
  public ItemInput createItem(final ScanItem item) throws IOException {

    // The guard skips building the joined path string when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(
          "Opening file input for {} from {}",
          item.getPath().getFullPath(Joiner.on(File.separatorChar)),
          item.getPhysicalPath());
    }

    return new DiskItemInput(item, decoupledStreamProvider);
  }

  @Override
  public LinkInput createLink(final ScanLink scanLink) throws IOException {

    // The scan link is not consulted, and every link gets an input with no content.
    return new DiskLinkInput();
  }

}
