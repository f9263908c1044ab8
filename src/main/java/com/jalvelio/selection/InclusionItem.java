/*
 * An inclusion entry whose two accept methods both call the visitor's item overload; its path,
 * equality and hashing come from InclusionEntry.
 */
package com.jalvelio.selection;

import com.jalvelio.common.TreePath;

public final class InclusionItem extends InclusionEntry {
    public InclusionItem(TreePath path) {
        super(path);
    }

    @Override
    public void accept(InclusionEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean accept(InclusionEntryBooleanResultVisitor visitor) {
        return visitor.visit(this);
    }
}
