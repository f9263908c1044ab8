/*
 * Identifies a server by its tree path and creates database paths beneath it that share the same
 * ExchangePathSupport. Equality and hash use the tree path only.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.TreePath;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.selection.SelectionNode;

public class ExchangeServerPath implements ExchangePath {

    private final ExchangePathSupport pathSupport;
    private final TreePath treePath;

    public ExchangeServerPath(ExchangePathSupport pathSupport, TreePath treePath) {
        this.pathSupport = pathSupport;
        this.treePath = treePath;
    }

    public SelectionNode toSelectionNode() {
        return new SelectionNode(treePath);
    }

    public TreePath getTreePath() {
        return treePath;
    }

    /**
     * Ancestry is decided by TreePath on the two raw tree paths.
     */
    public boolean isAncestorOf(ExchangeMailboxDatabasePath path) {
        return treePath.isAncestorOf(path.getTreePath());
    }

    public String getName() {
        return treePath.getName();
    }

    /**
     * Example: appending an id to server path P gives a database path whose tree path is P
     * followed by that id and whose server path is this object.
     */
    public ExchangeMailboxDatabasePath append(String mailboxDatabaseId) {
        return new ExchangeMailboxDatabasePath(pathSupport, this, treePath.append(mailboxDatabaseId));
    }


    @Override
    public void accept(ExchangePathVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ExchangeServerPath that = (ExchangeServerPath)o;
        return treePath.equals(that.treePath);
    }

    @Override
    public int hashCode() {
        return treePath.hashCode();
    }
}
