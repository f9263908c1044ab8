/*
 * Defines the background work behind the restore controller. The controller runs load inside an
 * asynchronous request and applies the returned pairs of tree entry and table children on the
 * callback. Every rule change runs inside an asynchronous command.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.ItemNameFilter;

import java.util.List;
import java.util.stream.Stream;

interface FilesUiRestoreService {
    /**
     * Returns pairs of a tree entry and its table children. The controller passes each child list
     * to that entry's loaded method and treats any exception as a failure for every requested
     * entry.
     */
    List<Pair<FilesUiTreeEntry,List<FilesUiTableEntry>>> load(FilesUiContainer container,
                                                              Stream<? extends FilesUiTreeEntry> entries);

    void include(FilesUiComputer computer);

    void remove(FilesUiComputer computer);

    void clear(FilesUiComputer computer);

    void clear(FilesUiNetwork network);

    void include(FilesUiNode node);

    void include(FilesUiNode node, ItemNameFilter filter);

    void include(FilesUiNetwork network);

    void remove(FilesUiNetwork network);

    void exclude(FilesUiNode node);

    void exclude(FilesUiNode node, ItemNameFilter filter);

    void remove(FilesUiNode node);

    void remove(FilesUiNode node, ItemNameFilter filter);

    void clear(FilesUiNode node);

    void include(FilesUiItem item);

    void exclude(FilesUiItem item);

    void remove(FilesUiItem item);

    /**
     * The list variants split the given entries between succeeded and failed. The controller
     * updates the model only for entries placed in succeeded.
     */
    void include(List<? extends FilesUiTableEntry> entries,
                 List<FilesUiTableEntry> succeeded,
                 List<FilesUiTableEntry> failed);

    void exclude(List<? extends FilesUiTableEntry> entries,
                 List<FilesUiTableEntry> succeeded,
                 List<FilesUiTableEntry> failed);

    void remove(List<? extends FilesUiTableEntry> entries,
                List<FilesUiTableEntry> succeeded,
                List<FilesUiTableEntry> failed);

    void clear(List<? extends FilesUiTableEntry> entries,
               List<FilesUiTableEntry> succeeded,
               List<FilesUiTableEntry> failed);

    /**
     * The filter variants are called from the controller's MultiAction adapters for node lists.
     * The filter is applied to each given entry, and results go into the same succeeded and failed
     * lists.
     */
    void include(ItemNameFilter filter,
                 List<? extends FilesUiTableEntry> entries,
                 List<FilesUiTableEntry> succeeded,
                 List<FilesUiTableEntry> failed);

    void exclude(ItemNameFilter filter,
                 List<? extends FilesUiTableEntry> entries,
                 List<FilesUiTableEntry> succeeded,
                 List<FilesUiTableEntry> failed);

    void remove(ItemNameFilter filter,
                List<? extends FilesUiTableEntry> entries,
                List<FilesUiTableEntry> succeeded,
                List<FilesUiTableEntry> failed);

    /**
     * Builds the top-level container from the backup info. The controller later passes that
     * container to init and to every load.
     */
    FilesUiContainer createModel(BackupInfo backupInfo, BackupInfoExtended backupInfoExtended);

}
