/*
 * Wraps another TreeEntrySystem and refuses access to paths that an inclusion model marks as
 * offline. Before delegating, locate and traverse ask the model about the path. When the answer is
 * Yes, they throw BackupEntryOfflineException, built from the string resource; otherwise the
 * wrapped system handles the call. Joiner and emptiness calls pass straight through, so the
 * wrapper changes only what happens at lookup.
 */
package com.jalvelio.backup;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.ScanContainerEntry;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.selection.InclusionModel;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.selection.SelectionNode;
import com.google.common.base.Joiner;

import java.io.IOException;

/**
 * This wrapper throws a proper exception if an offline node is encountered.
 */
public class BackupOfflineTreeEntrySystem implements TreeEntrySystem
{

    private final StringResource strRes;
    /**
     * Only an InclusionResult.Yes answer blocks a path; any other result lets the call reach the
     * wrapped system.
     */
    private final InclusionModel offlineModel;
    private final TreeEntrySystem entrySystem;

    public BackupOfflineTreeEntrySystem(StringResource strRes, InclusionModel offlineModel, TreeEntrySystem entrySystem)
    {
        this.strRes = strRes;
        this.offlineModel = offlineModel;
        this.entrySystem = entrySystem;
    }

    @Override
    public Joiner getPathJoiner()
    {
        return entrySystem.getPathJoiner();
    }

    @Override
    public void setPathJoiner(Joiner pathJoiner)
    {
        entrySystem.setPathJoiner(pathJoiner);
    }

    @Override
    public boolean isEmpty()
    {
        // Reports whatever the wrapped system holds.
        return entrySystem.isEmpty();
    }

    @Override
    public ScanEntry locate(TreePath path) throws IOException
    {
        // The path is tested as a node first, so an offline node is refused before the wrapped
        // system is touched.
        InclusionResult nodeIncluded = offlineModel.isIncluded(new SelectionNode(path));
        if (nodeIncluded == InclusionResult.Yes)
        {
            throw new BackupEntryOfflineException(strRes);
        }
        // The root is tested only as a node. Any other path is also tested as an item, with
        // Long.MAX_VALUE as its size, so a rule that matches it in item form also blocks it.
        if (!path.isRoot())
        {
            InclusionResult itemIncluded = offlineModel.isIncluded(new SelectionItem(path, Long.MAX_VALUE));
            if (itemIncluded == InclusionResult.Yes)
            {
                throw new BackupEntryOfflineException(strRes);
            }
        }
        return entrySystem.locate(path);
    }

    @Override
    public ContainerInput traverse(ScanContainerEntry container) throws IOException
    {
        // Containers are checked only in their node form; no item check is made here.
        InclusionResult included = offlineModel.isIncluded(new SelectionNode(container.getPath()));
        if (included == InclusionResult.Yes)
        {
            throw new BackupEntryOfflineException(strRes);
        }
        return entrySystem.traverse(container);
    }

}
