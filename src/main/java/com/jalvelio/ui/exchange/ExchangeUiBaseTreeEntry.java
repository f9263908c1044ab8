/*
 * Base for nodes of the Exchange tree. It keeps the parent link and an optional callback for
 * reporting changes upward, and applies selection actions through the subclass's state model. Each
 * action resets local state on this node and its subtree, changes the state model, then fires a
 * state change. Children report through this node's TreeCallback, which resets this node's local
 * state for state, insert and remove events and relays the event to its own callback, so every
 * ancestor on the way is reset before the root's callback receives it.
 */
package com.jalvelio.ui.exchange;

import java.util.List;
import java.util.Optional;

abstract class ExchangeUiBaseTreeEntry
    implements ExchangeUiTreeEntry
{
  /**
   * One instance is shared by all children; it routes their events through this node.
   */
  private final ExchangeUiTreeCallback childCallback;
  /**
   * Empty until attached; while empty, the fire methods do nothing.
   */
  private Optional<ExchangeUiTreeCallback> treeCallback = Optional.empty();
  private ExchangeUiTreeEntry parent;

  ExchangeUiBaseTreeEntry() {
    childCallback = new TreeCallback();
  }

  abstract void resetStateLocal();

  abstract ExchangeUiSelectionStateModel getStateModel();

  @Override
  public ExchangeUiTreeEntry getParent() {
    return parent;
  }

  @Override
  public void treeAttach(ExchangeUiTreeEntry parent, ExchangeUiTreeCallback callback) {
    this.parent = parent;
    // A null callback, as detach passes, leaves the Optional empty.
    this.treeCallback = Optional.ofNullable(callback);
    // Recursion wires the whole subtree, so attaching the root attaches every descendant, each to
    // its parent's childCallback.
    for (ExchangeUiTreeEntry child : getChildren()) {
      child.treeAttach(this, childCallback);
    }
  }

  void treeChildrenAttach(List<? extends ExchangeUiTreeEntry> entries) {
    for (ExchangeUiTreeEntry child : entries) {
      child.treeAttach(this, childCallback);
    }
  }

  void treeChildrenDetach(List<? extends ExchangeUiTreeEntry> entries) {
    for (ExchangeUiTreeEntry child : entries) {
      // Clears the child's parent and callback; its own children still report to it, but nothing
      // reaches this node.
      child.treeAttach(null, null);
    }
  }

  @Override
  public void include() {
    // Local state of this node and its subtree is reset before the model change; fireStateChanged
    // then resets each ancestor through the callbacks.
    resetState();
    getStateModel().include(this);
    fireStateChanged();
  }

  @Override
  public void exclude() {
    resetState();
    getStateModel().exclude(this);
    fireStateChanged();
  }

  @Override
  public void remove() {
    resetState();
    getStateModel().removeRule(this);
    fireStateChanged();
  }

  @Override
  public void clear() {
    resetState();
    getStateModel().clear(this);
    fireStateChanged();
  }

  /**
   * Depth-first: this node's local state first, then each child's whole subtree.
   */
  @Override
  public void resetState() {
    resetStateLocal();
    getChildren().forEach(ExchangeUiTreeEntry::resetState);
  }

  void fireStateChanged() {
    relayStateChanged(this);
  }

  private void relayStateChanged(ExchangeUiTreeEntry what) {
    treeCallback.ifPresent(callback -> callback.onStateChanged(what));
  }

  void fireChildInserted(int index, ExchangeUiTreeEntry child) {
    relayChildInserted(this, index, child);
  }

  private void relayChildInserted(ExchangeUiTreeEntry parent, int index, ExchangeUiTreeEntry child) {
    treeCallback.ifPresent(callback -> callback.onChildInserted(parent, index, child));
  }

  void fireChildRemoved(int index, ExchangeUiTreeEntry child) {
    relayChildRemoved(this, index, child);
  }

  private void relayChildRemoved(ExchangeUiTreeEntry parent, int index, ExchangeUiTreeEntry child) {
    treeCallback.ifPresent(callback -> callback.onChildRemoved(parent, index, child));
  }

  void fireStructureChanged() {
    relayStructureChanged(this);
  }

  private void relayStructureChanged(ExchangeUiTreeEntry parent) {
    treeCallback.ifPresent(callback -> callback.onStructureChanged(parent));
  }

  private class TreeCallback implements ExchangeUiTreeCallback
  {
    @Override
    public void onStateChanged(ExchangeUiTreeEntry what) {
      // A change below this node clears its local state first, then moves up one level; the root's
      // callback gets the original entry unchanged.
      resetStateLocal();
      relayStateChanged(what);
    }

    @Override
    public void onChildInserted(ExchangeUiTreeEntry parent, int index, ExchangeUiTreeEntry child) {
      resetStateLocal();
      relayChildInserted(parent, index, child);
    }

    @Override
    public void onChildRemoved(ExchangeUiTreeEntry parent, int index, ExchangeUiTreeEntry child) {
      resetStateLocal();
      relayChildRemoved(parent, index, child);
    }

    /**
     * Structure changes are passed up without resetting any ancestor's local state.
     */
    @Override
    public void onStructureChanged(ExchangeUiTreeEntry parent) {
      relayStructureChanged(parent);
    }
  }
}
