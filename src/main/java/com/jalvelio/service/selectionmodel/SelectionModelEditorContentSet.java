package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.Pair;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds the raw bytes of the selection-model settings that a selection editor is built from, keyed
 * by content-set key. It also keeps the optional Windows system model and a default-set flag. The
 * constructor reads the existing files named by a SelectionModelEditorFileSet, then lays the given
 * in-memory entries over them. Each byte getter looks up one key, and getMetaDataItems turns every
 * stored pair into a MetaDataItem.
 */
public class SelectionModelEditorContentSet {

   private final boolean                                   defaultSet;
   /**
    * Each value pairs the tree path used as the metadata name with the content bytes. A key is
    * absent when neither an existing file nor an entry supplied it.
    */
   private final Map<ContentSetKey, Pair<TreePath, byte[]>> content;
   private final Optional<WindowsSystemModel>              windowsSystemModel;

   public SelectionModelEditorContentSet(final TreePathFactory treePathFactory, final FileService fileService,
                                         final boolean defaultSet, final SelectionModelEditorFileSet selectionModelEditorFileSet,
                                         final Optional<WindowsSystemModel> windowsSystemModel,
                                         final Iterable<ContentSetObjectEntry> contentSetEntries) throws IOException {
      this.defaultSet = defaultSet;
      this.content = load(treePathFactory, fileService, selectionModelEditorFileSet);
      // Entries are applied after the files are loaded, so an entry wins on a shared key. For
      // example, a PROFILED entry replaces the profiled file read from disk.
      for (final ContentSetObjectEntry entry : contentSetEntries) {
         this.content.put(entry.getKey(), Pair.of(entry.getPath(), entry.getData()));
      }
      this.windowsSystemModel = windowsSystemModel;
   }

   private static Map<ContentSetKey, Pair<TreePath, byte[]>> load(final TreePathFactory treePathFactory, final FileService fileService, final SelectionModelEditorFileSet selectionModelEditorFileSet) throws IOException {
      final Map<ContentSetKey, File> files = selectionModelEditorFileSet.getFileSet();
      final Map<ContentSetKey, Pair<TreePath, byte[]>> content = Maps.newHashMap();
      // A key is read only when the file set names it and FileService reports that its file
      // exists. Other keys stay absent.
      for (final ContentSetKey key : ContentSetKey.values()) {
         if (files.containsKey(key)) {
            final File file = files.get(key);
            if (fileService.exists(file)) {
               // The path keeps only the file's name as a single segment and drops the directory.
               final TreePath path = treePathFactory.create(new String[]{file.getName()});
               // A read failure propagates as an IOException and aborts construction.
               final byte[] contents = fileService.readAllBytes(file);
               content.put(key, Pair.of(path, contents));
            }
         }
      }
      return content;
   }

   public boolean isDefaultSet() {
      return this.defaultSet;
   }

   private Optional<byte[]> getFileEntryContent(final ContentSetKey file) {
      if (this.content.containsKey(file)) {
         // Optional.of wraps the stored array itself, so callers share it with this object.
         return Optional.of(this.content.get(file).getRight());
      }
      return Optional.empty();
   }

   public Optional<byte[]> getBackupSetContent() {
      return this.getFileEntryContent(ContentSetKey.BACKUP_SET);
   }

   public Optional<byte[]> getFiltersContent() {
      return this.getFileEntryContent(ContentSetKey.FILTERS);
   }

   public Optional<byte[]> getExclusionsContent() {
      return this.getFileEntryContent(ContentSetKey.EXCLUSIONS);
   }

   public Optional<byte[]> getProfiledContent() {
      return this.getFileEntryContent(ContentSetKey.PROFILED);
   }

   public Optional<byte[]> getLockDownContent() {
      return this.getFileEntryContent(ContentSetKey.LOCK_DOWN);
   }

   public Optional<byte[]> getProfiledLockDownContent() {
      return this.getFileEntryContent(ContentSetKey.PROFILED_LOCK_DOWN);
   }

   public Optional<WindowsSystemModel> getWindowsSystemModel() {
      return this.windowsSystemModel;
   }

   public List<MetaDataItem> getMetaDataItems() {
      final List<MetaDataItem> list = Lists.newArrayListWithExpectedSize(this.content.size());
      // Produces one item per stored key, in HashMap iteration order rather than key order.
      list.addAll(this.content.values().stream().map(e -> new MetaDataItem(e.getLeft(), e.getRight())).collect(Collectors.toList()));
      return list;
   }
}
