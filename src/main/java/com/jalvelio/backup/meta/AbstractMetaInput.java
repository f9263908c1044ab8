/*
 * Base class for MetaInput implementations that read the meta entries of one mount point from a
 * backup directory. readItems opens "<metaEntryId>.index" through the FileService, decrypts it as
 * a data pack using the backup key and a DecryptionService from the provider, and collects every
 * item entry with a visitor. Subclasses build their path map from these items, turning each path
 * into a mount-relative one with getRelativeItemPath. listMeta exposes the keys of the
 * subclass-supplied map, so listing triggers whatever loading getDataMap performs.
 */
package com.jalvelio.backup.meta;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

abstract class AbstractMetaInput implements MetaInput {

  protected final Path backupPath;
  protected final UUID metaEntryId;
  protected final TreePath metaMountPath;
  protected final SecureKey backupKey;
  protected final SecurityServiceProvider securityServiceProvider;
  protected final FileService fileService;

  public AbstractMetaInput(Path backupPath,
      UUID metaEntryId,
      TreePath metaMountPath,
      SecureKey backupKey, FileService fileService, SecurityServiceProvider securityServiceProvider) {
    this.backupPath = backupPath;
    this.metaEntryId = metaEntryId;
    this.metaMountPath = metaMountPath;
    this.backupKey = backupKey;
    this.securityServiceProvider = securityServiceProvider;
    this.fileService = fileService;
  }

  /**
   * Get a key, value map for paths to meta data entries. A value is null for not yet loaded entries.
   *
   * @return meta data containing map
   * @throws IOException on failure
   */
  protected abstract Map<TreePath, byte[]> getDataMap() throws IOException;

  @Override
  public Set<TreePath> listMeta() throws IOException {
    // The returned set is the map's own key view, so it reflects later changes to that map.
    return getDataMap().keySet();
  }

  /**
   * Strips the metaMountPath prefix: with mount a/b and item a/b/c/d the result is c/d. It throws
   * IllegalStateException if the item is not under the mount path.
   */
  TreePath getRelativeItemPath(TreePath itemPath) {
    Preconditions.checkState(metaMountPath.isAncestorOf(itemPath));
    return itemPath.subPath(metaMountPath.getElementCount(), itemPath.getElementCount());
  }

  List<IndexItemCommonEntry> readItems() throws IOException {
    Path metaIndexPath = backupPath.resolve(metaEntryId.toString() + ".index");
    // Resources are closed in reverse order after reading: the data pack channel first, then the
    // decryption service it uses.
    try (DecryptionService decryption = securityServiceProvider.create();
        DataPackInputChannel dataPackInputChannel = new DataPackInputChannel(
            IndexHeader.MAGIC,
            fileService.newByteChannel(metaIndexPath, new OpenOption[0]),
            backupKey, decryption)) {
      // The inner reader is closed before the outer channel and decryption service, so it never
      // reads from a closed channel.
      try (IndexSequentialReader reader = new IndexSequentialReader(
          new SequentialIndexDataInput(dataPackInputChannel))) {
        return collectItems(reader);
      }
    }
  }

  /**
   * Reads entries until readEntry returns null; only IndexItemCommonEntry visits are added to the
   * list, and other entry types are not collected here.
   */
  List<IndexItemCommonEntry> collectItems(IndexSequentialReader reader)
      throws IOException {
    List<IndexItemCommonEntry> items = Lists.newArrayList();
    AbstractIndexEntryVisitor visitor = new CollectItemEntryVisitor(items);
    IndexEntry entry;
    while ((entry = reader.readEntry()) != null) {
      entry.accept(visitor);
    }
    return items;
  }

  /**
   * Appends into the caller's list rather than a copy, so collectItems returns the same list the
   * visitor filled.
   */
  private static class CollectItemEntryVisitor extends AbstractIndexEntryVisitor {

    private final List<IndexItemCommonEntry> items;

    public CollectItemEntryVisitor(List<IndexItemCommonEntry> items) {
      this.items = items;
    }

    @Override
    public void visit(IndexItemCommonEntry indexItemEntry) {
      items.add(indexItemEntry);
    }
  }
}
