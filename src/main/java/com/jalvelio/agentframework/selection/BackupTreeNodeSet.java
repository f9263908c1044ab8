package com.jalvelio.agentframework.selection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A batch of tree nodes handed between the selection tree and its users.
 */
public class BackupTreeNodeSet extends ArrayList<BackupTreeNode> {
    private static final long serialVersionUID = 1L;

    public BackupTreeNodeSet(Collection<? extends BackupTreeNode> nodes) {
        super(nodes);
    }
}
