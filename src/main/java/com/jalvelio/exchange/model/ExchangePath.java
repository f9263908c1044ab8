/*
 * Common view of server and database paths, dispatched through a visitor.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.TreePath;

public interface ExchangePath {
    TreePath getTreePath();

    void accept(ExchangePathVisitor visitor);
}
