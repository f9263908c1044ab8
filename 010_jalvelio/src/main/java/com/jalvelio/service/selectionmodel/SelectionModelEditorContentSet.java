/*
 * Gathers the byte contents of selection editor inputs keyed by ContentSetKey, first reading files
 * from disk and then layering in-memory entries on top. The constructor calls load, which walks
 * each ContentSetKey in enum order, reads each mapped file that exists through FileService and
 * pairs its bytes with a TreePath built from the file name. Entries passed to the constructor are
 * then put into the same map, replacing any file-loaded content for the same key. Typed getters
 * each look up one key and return empty when that key was never filled, while the Windows system
 * model is stored and handed back as given.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.Pair;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

/**
 * Wraps data/entry to create Selection Editor ContentSet.
 */
public class SelectionModelEditorContentSet {
    private final boolean defaultSet;
    /**
     * Key to (tree path, bytes) pairs; getters return only the right half. Filled entirely during
     * construction.
     */
    private final Map<ContentSetKey, Pair<TreePath, byte[]>> content;

    private final Optional<WindowsSystemModel> windowsSystemModel;

    public SelectionModelEditorContentSet(TreePathFactory treePathFactory,
                                          FileService fileService,
                                          boolean defaultSet,
                                          SelectionModelEditorFileSet selectionModelEditorFileSet,
                                          Optional<WindowsSystemModel> windowsSystemModel,
                                          Iterable<ContentSetObjectEntry> contentSetEntries)
            throws IOException {
        this.defaultSet = defaultSet;
        // load must run before the entry loop so supplied entries win: if FILTERS was read from
        // disk and an entry also carries FILTERS, the entry's bytes are kept.
        this.content = load(treePathFactory, fileService, selectionModelEditorFileSet);
        for (ContentSetObjectEntry entry : contentSetEntries) {
            content.put(entry.getKey(), Pair.of(entry.getPath(), entry.getData()));
        }
        this.windowsSystemModel = windowsSystemModel;
    }

    private static Map<ContentSetKey, Pair<TreePath, byte[]>> load(TreePathFactory treePathFactory,
                                                                   FileService fileService,
                                                                   SelectionModelEditorFileSet selectionModelEditorFileSet) throws IOException {
        Map<ContentSetKey, File> files = selectionModelEditorFileSet.getFileSet();
        Map<ContentSetKey, Pair<TreePath, byte[]>> content = Maps.newHashMap();
        // Deterministic order.
        for (ContentSetKey key : ContentSetKey.values()) {
            // Keys missing from the file set, or whose file does not exist, get no map entry at
            // all, so getters report empty rather than an empty array.
            if (files.containsKey(key)) {
                File file = files.get(key);
                if (fileService.exists(file)) {
                    // The path is built from the bare file name only, without its parent
                    // directories.
                    TreePath path = treePathFactory.create(file.getName());
                    // An IOException here propagates out of the constructor, so no partially
                    // loaded set is returned.
                    byte[] contents = fileService.readAllBytes(file);
                    content.put(key, Pair.of(path, contents));
                }
            }
        }
        return content;
    }

    public boolean isDefaultSet() {
        return defaultSet;
    }

    @VisibleForTesting
    public Optional<byte[]> getFileEntryContent(ContentSetKey file) {
        // containsKey separates a key that was never loaded from one that was; the left half of
        // the pair, the TreePath, is not exposed here.
        if (content.containsKey(file)) {
            return Optional.of(content.get(file).getRight());
        }
        return Optional.empty();
    }

    public Optional<byte[]> getBackupSetContent() {
        return getFileEntryContent(ContentSetKey.BACKUP_SET);
    }

    public Optional<byte[]> getFiltersContent() {
        return getFileEntryContent(ContentSetKey.FILTERS);
    }

    public Optional<byte[]> getProfiledContent() {
        return getFileEntryContent(ContentSetKey.PROFILED);
    }

    public Optional<byte[]> getProfiledLockDownContent() {
        return getFileEntryContent(ContentSetKey.PROFILED_LOCK_DOWN);
    }

    public Optional<WindowsSystemModel> getWindowsSystemModel() {
        return windowsSystemModel;
    }
}
