/*
 * Identifies a mailbox database by its tree path, keeps the owning server's path, and derives the
 * VSS snapshot path from the roots in ExchangePathSupport. Equality and hash use the tree path
 * alone, so pathSupport and serverPath do not affect map lookups keyed by this path.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.selection.SelectionNode;

public class ExchangeMailboxDatabasePath implements ExchangePath {

    private final ExchangePathSupport pathSupport;
    private final ExchangeServerPath serverPath;
    private final TreePath treePath;

    public ExchangeMailboxDatabasePath(ExchangePathSupport pathSupport, ExchangeServerPath serverPath, TreePath treePath) {
        this.pathSupport = pathSupport;
        this.serverPath = serverPath;
        this.treePath = treePath;
    }

    public ExchangeServerPath getServerPath() {
        return serverPath;
    }

    public TreePath getTreePath() {
        return treePath;
    }

    public String getName() {
        return treePath.getName();
    }

    public SelectionNode toSelectionNode() {
        return new SelectionNode(treePath);
    }

    /**
     * Example: with active true the result is the VSS active root followed by this tree path; with
     * false the passive root is used instead.
     */
    public TreePath getVssPath(boolean active) {
        if (active)
            return pathSupport.getVssActivePath().append(treePath);
        else
            return pathSupport.getVssPassivePath().append(treePath);
    }

    /**
     * Double dispatch: the visitor's overload for database paths is chosen here by the static type
     * of this.
     */
    @Override
    public void accept(ExchangePathVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ExchangeMailboxDatabasePath that = (ExchangeMailboxDatabasePath)o;
        return treePath.equals(that.treePath);
    }

    @Override
    public int hashCode() {
        return treePath.hashCode();
    }
}
