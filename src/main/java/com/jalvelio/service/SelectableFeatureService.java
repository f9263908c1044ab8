package com.jalvelio.service;

import com.jalvelio.common.TreePath;

import java.io.IOException;
import java.util.OptionalLong;

/**
 * Interface for including, excluding, and removing nodes and items.
 */
public interface SelectableFeatureService extends com.jalvelio.common.feature.SelectableFeatureService {
  /**
   * Ensure that this node is included.
   */
  void includeNode(final TreePath path, final OptionalLong timestamp) throws IOException;

  /**
   * Exclude this node, but leave it on the tree.
   */
  void excludeNode(final TreePath path, final OptionalLong timestamp) throws IOException;

  /**
   * Exclude and forget this node.
   */
  void removeNode(final TreePath path, final OptionalLong timestamp) throws IOException;

  /**
   * Remove any settings for this node and its descendants.
   */
  void clearNode(final TreePath path) throws IOException;

  /**
   * Explicitly include this item.
   */
  void includeItem(final TreePath path) throws IOException;

  /**
   * Explicitly exclude this item.
   */
  void excludeItem(final TreePath path) throws IOException;

  /**
   * Remove any settings for this item.
   */
  void removeItem(final TreePath path) throws IOException;
}
