/*
 * Builds a leaf logical entry: it refuses any child with UnsupportedOperationException and, when
 * built, binds its path to the given entry system as a LogicalItem.
 */
package com.jalvelio.logical;

import com.jalvelio.common.TreePath;
import com.jalvelio.disk.TreeEntrySystem;

class LogicalItemBuilder extends LogicalEntryBuilder {
    LogicalItemBuilder(TreePath path) {
        super(path);
    }

    @Override
    void add(int pathPosition, LogicalEntryBuilder entry) {
        throw new UnsupportedOperationException("children not supported");
    }

    @Override
    LogicalItem build(TreeEntrySystem entrySystem) {
        return new LogicalItem(entrySystem,getPath());
    }
}
