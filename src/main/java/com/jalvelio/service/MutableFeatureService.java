package com.jalvelio.service;

import com.jalvelio.common.TreePath;
import com.jalvelio.service.network.NetworkFailureException;

import java.io.IOException;

/**
 * Interface for remembering and forgetting nodes and items.
 */
public interface MutableFeatureService extends com.jalvelio.common.feature.MutableFeatureService {
  /**
   * Ensure that this node is included in the selection model,
   * but will not be returned unless explicitly requested.
   */
  void rememberNode(final TreePath path) throws IOException, NetworkFailureException;

  /**
   * Ensure that this item is included in the selection model.
   */
  void rememberItem(final TreePath path) throws IOException;

  /**
   * Ensure that this node is not tracked.
   */
  void forgetNode(final TreePath path) throws IOException;

  /**
   * Ensure that this item is excluded from all selections.
   */
  void forgetItem(final TreePath path) throws IOException;
}
