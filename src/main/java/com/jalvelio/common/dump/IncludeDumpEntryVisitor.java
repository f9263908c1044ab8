/*
 * Replays dump entries into a selection: each visited item or node is added to the editor under
 * its path, and a network path also has its root's name registered as a network volume with the
 * storage system, which receives the shared issue handler for any problem.
 */
package com.jalvelio.common.dump;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.selection.StandardSelectionEditor;

public class IncludeDumpEntryVisitor implements DumpEntryVisitor {
    private final StorageSystem storageSystem;
    private final StandardSelectionEditor editor;
    private final IssueHandler issueHandler;

    public IncludeDumpEntryVisitor(StorageSystem storageSystem, StandardSelectionEditor editor, IssueHandler issueHandler) {
        this.storageSystem = storageSystem;
        this.editor = editor;
        this.issueHandler = issueHandler;
    }

    @Override
    public void visit(DumpItem item) {
        TreePath path = item.getPath();
        editor.includeItem(path);
        // The selection changes for local and network paths alike; only network paths reach the
        // storage system, named by their root element.
        if (NetworkPath.isNetworkPath(path)) {
            storageSystem.addNetworkVolume(path.getRoot().getName(), issueHandler);
        }
    }

    @Override
    public void visit(DumpNode node) {
        TreePath path = node.getPath();
        editor.includeNode(path);
        if (NetworkPath.isNetworkPath(path)) {
            storageSystem.addNetworkVolume(path.getRoot().getName(), issueHandler);
        }
    }
}
