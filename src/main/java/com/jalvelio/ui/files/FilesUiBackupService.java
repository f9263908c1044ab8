/*
 * Contract for changing the backup selection at every level of the files tree: networks,
 * computers, nodes, single items and whole groups of table entries. Node and item operations come
 * with and without an item name filter. The bulk operations return nothing and report their
 * outcome only through result lists the caller supplies. load turns a container and a selection of
 * tree entries into each entry paired with its table rows.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.selection.ItemNameFilter;

import java.util.List;
import java.util.stream.Stream;

public interface FilesUiBackupService extends FilesUiTableService {
    void include(FilesUiNetwork network);

    void remove(FilesUiNetwork network);

    void clear(FilesUiNetwork network);

    void include(FilesUiComputer computer);

    void remove(FilesUiComputer computer);

    void clear(FilesUiComputer computer);

    void include(FilesUiNode node);

    void include(FilesUiNode node, ItemNameFilter nameFilter);

    void exclude(FilesUiNode node);

    void exclude(FilesUiNode node, ItemNameFilter nameFilter);

    void remove(FilesUiNode node);

    void remove(FilesUiNode node, ItemNameFilter nameFilter);

    void clear(FilesUiNode node);

    void forget(FilesUiNode node);

    void include(FilesUiItem item);

    void exclude(FilesUiItem item);

    void remove(FilesUiItem item);

    void forget(FilesUiItem item);

    /**
     * The caller provides both result lists; since the method is void, these lists are the only
     * way the split of entries comes back.
     */
    void include(ItemNameFilter nameFilter,
                        List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> includedEntries,
                        List<FilesUiTableEntry> excludedEntries);

    void exclude(ItemNameFilter nameFilter,
                        List<? extends FilesUiTableEntry> entries,
                        List<FilesUiTableEntry> includedEntries,
                        List<FilesUiTableEntry> excludedEntries);

    /**
     * Like the bulk include and exclude, outcome is reported by filling the two caller-supplied
     * lists.
     */
    void remove(ItemNameFilter nameFilter,
                       List<? extends FilesUiTableEntry> entries,
                       List<FilesUiTableEntry> removedEntries,
                       List<FilesUiTableEntry> retainedEntries);

    void forget(List<? extends FilesUiTableEntry> entries,
                       List<FilesUiTableEntry> forgottenEntries,
                       List<FilesUiTableEntry> retainedEntries);

    /**
     * The selection is a Stream, so it can be consumed only once; callers need a fresh stream for
     * each call.
     */
    List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> load(
            FilesUiContainer container,
            Stream<? extends FilesUiTreeEntry> selection);

    void resetStateModel();

    void loadSelectionModel();

    boolean isNetworkVolumeManagementSupported();
}
