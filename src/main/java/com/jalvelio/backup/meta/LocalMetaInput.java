/*
 * Loads meta data for a local backup lazily. The first getDataMap call reads the index once and
 * records each item's mount-relative path with a null value. readMeta fills a value on first
 * request by reading the file at "<backupPath>/meta/<relative path>". Loaded bytes stay cached in
 * the map, and each caller gets a copy, so the cached data cannot be altered through returned
 * arrays. Equality and hash code depend only on that cached map.
 */
package com.jalvelio.backup.meta;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.MetaItem;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LocalMetaInput extends AbstractMetaInput {

  /**
   * Null until the first getDataMap call; afterwards the same map instance gains values as items
   * are read.
   */
  private Map<TreePath, byte[]> dataMap;

  public LocalMetaInput(Path backupPath,
      UUID metaEntryId,
      TreePath metaMountPath,
      SecureKey backupKey, FileService fileService,
      SecurityServiceProvider securityServiceProvider) {
    super(backupPath, metaEntryId, metaMountPath, backupKey, fileService, securityServiceProvider);
  }

  /**
   * Get a key, value map for paths to meta data entries. A value is null for not yet loaded entries.
   *
   * @return meta data containing map
   * @throws IOException on failure
   */
  @Override
  protected Map<TreePath, byte[]> getDataMap() throws IOException {
    // The local name shadows the field until the fully built map is assigned, so the field is set
    // only after all index entries have been added.
    if (dataMap == null) {
      HashMap<TreePath, byte[]> dataMap = Maps.newHashMap();
      for (IndexItemCommonEntry entry : readItems()) {
        TreePath itemEntryPath = getRelativeItemPath(entry.getPath());
        dataMap.put(itemEntryPath, null);
      }
      this.dataMap = dataMap;
    }
    return this.dataMap;
  }

  @Override
  public byte[] readMeta(TreePath path) throws IOException {
    Map<TreePath, byte[]> dataMap = getDataMap();
    // A path missing from the index throws IllegalStateException, with the path joined by the
    // platform separator in the message.
    Preconditions
        .checkState(dataMap.containsKey(path), "data entry not found %s",
            path.getFullPath(Joiner.on(File.separatorChar)));
    byte[] data = dataMap.get(path);
    if (data == null) {
      data = loadItemData(path);
      dataMap.put(path, data);
    }
    // A copy is returned so that callers cannot change the cached bytes.
    return Arrays.copyOf(data, data.length);
  }

  private byte[] loadItemData(TreePath itemPath) throws IOException {
    Path metaFilePath = backupPath
        .resolve("meta")
        .resolve(itemPath.getFullPath(Joiner.on(File.separatorChar)));
    long itemSize = fileService.size(metaFilePath);
    // The file size is passed to MetaItem.warnIfExceeded before the whole file is read into
    // memory.
    MetaItem.warnIfExceeded(itemPath, itemSize);
    return fileService.readAllBytes(metaFilePath);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LocalMetaInput that = (LocalMetaInput) o;
    // Two instances whose maps are both still unloaded compare equal, regardless of their paths or
    // keys.
    return dataMap != null ? dataMap.equals(that.dataMap) : that.dataMap == null;
  }

  @Override
  public int hashCode() {
    return dataMap != null ? dataMap.hashCode() : 0;
  }
}
