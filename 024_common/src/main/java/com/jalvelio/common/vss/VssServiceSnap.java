package com.jalvelio.common.vss;

import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.List;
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
}
