/*
 * Excludes each path in the given set on the System layer of a layered selection model and leaves
 * the issue handler unused.
 */
package com.jalvelio.agentservice.filtermodel.system;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

import java.util.Set;

/**
 * Excludes data directories within host system filemodel.
 */
public class BackupClientSystemModelConfigurator implements SelectionModelConfigurator {

    private final Set<TreePath> dataDirectories;

    public BackupClientSystemModelConfigurator(Set<TreePath> dataDirectories){
        this.dataDirectories = dataDirectories;
    }

    @Override
    public void configure(LayeredSelectionModelEditor editor, IssueHandler issueHandler){
        StandardSelectionEditor systemEditor = editor.getLayerEditor(Authority.System);
        // An empty set leaves the System layer untouched; the set is held by reference, so
        // additions made before configure runs are applied.
        dataDirectories.forEach(systemEditor::excludeNode);
    }
}
