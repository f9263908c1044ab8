package com.jalvelio.common.vss;

import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One snapshot service. Its writer editors take an issue handler, and it exposes its writer ids
 * and file selections.
 */
public interface VssServiceSnap extends FileSelectionEditorService {
    String getName();
    boolean hasSelection();
    void initialise() throws IOException;
    List<UUID> getWriterIds();
    VssWriterEditors getVssWriterEditors(IssueHandler issueHandler);
    void update(VssTreeModel vssTreeModel);
    boolean enableBackupBootableSystemState();

    /** The class ids of the service's writers. */
    default Set<UUID> getAllWriterClassIds() {
        return ImmutableSet.copyOf(getWriterIds());
    }

    /** The class ids of the service's writers where it has a selection, else none. */
    default Set<UUID> getSelectedWriterClassIds() {
        return hasSelection() ? getAllWriterClassIds() : ImmutableSet.of();
    }

    /** Whether a scan analysis takes in this service: where it has a selection. */
    default boolean isSupportedForAnalysis() {
        return hasSelection();
    }
}
