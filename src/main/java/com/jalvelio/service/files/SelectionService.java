/*
 * Declares changes to the inclusion state of nodes and items at a tree path; each operation may
 * fail with IOException.
 */
package com.jalvelio.service.files;

import com.jalvelio.common.TreePath;

import java.io.IOException;

public interface SelectionService {

    void includeNode(TreePath path) throws IOException;

    void excludeNode(TreePath path) throws IOException;

    void removeNode(TreePath path) throws IOException;

    void clearNode(TreePath path) throws IOException;

    void includeItem(TreePath path) throws IOException;

    void excludeItem(TreePath path) throws IOException;

    void removeItem(TreePath path) throws IOException;

}
