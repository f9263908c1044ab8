/*
 * Contract for the nodes of the Exchange restore tree, used by the Swing tree model and renderer;
 * accept calls the visitor method for the node's concrete type, and ExchangeUiServer passes nulls
 * to treeAttach to detach a removed child.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;

interface ExchangeUiTreeEntry {
    ExchangeUiTreeEntry getParent();

    void resetState();

    boolean isLeaf();

    TreePath getPath();

    void include();

    void exclude();

    TreeUiRule getRule();

    void remove();

    boolean isClearSupported();

    void clear();

    void forget();

    List<? extends ExchangeUiTreeEntry> getChildren();

    void forget(ExchangeUiTreeEntry child);

    void treeAttach(ExchangeUiTreeEntry parent, ExchangeUiTreeCallback callback);

    void accept(ExchangeUiTreeEntryVisitor visitor);
}
