/*
 * Callbacks receiving each restored path by kind (item, node, item link, node link), each paired
 * with an error callback.
 */
package com.jalvelio.restore;

import com.jalvelio.common.TreePath;

public interface RestoreExecutionTracker
{
    void item(TreePath path);

    void node(TreePath path);

    void itemLink(TreePath path);

    void nodeLink(TreePath path);

    void itemError(TreePath path);

    void nodeError(TreePath path);

    void itemLinkError(TreePath path);

    void nodeLinkError(TreePath path);
}
