package com.jalvelio.common.feature;

import com.jalvelio.common.TreePath;

import java.io.IOException;
import java.util.OptionalLong;

/**
 * A feature whose selection the user edits node by node and item by item; a node edit may name a
 * filter.
 */
public interface SelectableFeatureService {

    void includeNode(TreePath path, OptionalLong filterId) throws IOException;

    void removeNode(TreePath path, OptionalLong filterId) throws IOException;

    void excludeNode(TreePath path, OptionalLong filterId) throws IOException;

    void clearNode(TreePath path) throws IOException;

    void includeItem(TreePath path) throws IOException;

    void removeItem(TreePath path) throws IOException;

    void excludeItem(TreePath path) throws IOException;
}
