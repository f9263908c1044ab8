/*
 * Builds a logical node entry: it refuses any child with UnsupportedOperationException and, when
 * built, binds its path to the given entry system as a LogicalNode.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;

class LogicalNodeBuilder extends LogicalEntryBuilder {
    LogicalNodeBuilder(TreePath path) {
        super(path);
    }

    @Override
    void add(int pathPosition, LogicalEntryBuilder entry) {
        throw new UnsupportedOperationException("children not supported");
    }

    @Override
    LogicalNode build(TreeEntrySystem entrySystem) {
        return new LogicalNode(entrySystem,getPath());
    }
}
