/*
 * Represents one SQL instance node in the server, instance and database tree, with its databases
 * as children; the constructor links each database back to this instance. The selection rule is
 * fetched lazily from the shared state model, which derives it from the parent's rule, and it
 * stays cached until resetStateLocal clears it. Forgetting a database clears its selection,
 * removes it, detaches it and fires a removal event, while the generic forget asks the parent to
 * forget this whole instance.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;
import java.util.Optional;

class SqlUiInstance extends SqlUiBaseTreeEntry {

  /**
   * Error kinds shown for an instance; SqlUiModelIO maps OFFLINE to OFFLINE and any other transfer
   * error to UNKNOWN.
   */
  enum Error {
    OFFLINE,
    /** General error */
    UNKNOWN
  }

  private final TreePath path;

  private final SqlUiImages images;

  private final List<SqlUiDatabase> databases;

  private final SqlUiSelectionStateModel stateModel;

  private final Optional<Error> error;

  /**
   * Assigned by the owning SqlUiServer's constructor, so it is null until this instance is passed
   * to one.
   */
  private SqlUiServer server;

  /**
   * Cached rule; null means not yet computed or invalidated by resetStateLocal.
   */
  private TreeUiRule rule;

  public SqlUiInstance(
      TreePath path,
      SqlUiSelectionStateModel stateModel,
      SqlUiImages images,
      List<SqlUiDatabase> databases,
      Optional<Error> error) {
    this.path = path;
    this.stateModel = stateModel;
    this.images = images;
    this.databases = databases;
    this.error = error;
    // The list is stored by reference, so later sorting and removals change the caller's list too.
    for (SqlUiDatabase database : databases) {
      database.setInstance(this);
    }
  }

  public SqlUiServer getServer() {
    return server;
  }

  void setServer(SqlUiServer server) {
    this.server = server;
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  public String getName() {
    return path.getName();
  }

  @Override
  public List<SqlUiDatabase> getChildren() {
    return databases;
  }

  public Optional<Error> getError() {
    return error;
  }

  @Override
  public TreeUiRule getRule() {
    if (rule == null) {
      rule = stateModel.getInstanceSelectionState(this);
    }
    return rule;
  }

  @Override
  public boolean isClearSupported() {
    return true;
  }

  @Override
  public boolean isLeaf() {
    return databases.isEmpty();
  }

  @Override
  public SqlUiSelectionStateModel getStateModel() {
    return stateModel;
  }

  @Override
  public void forget(SqlUiTreeEntry child) {
    // The child argument is ignored: forgetting through this overload removes this entire instance
    // from its parent.
    SqlUiTreeEntry parent = getParent();
    parent.forget(this);
  }

  public void forget(SqlUiDatabase child) {
    int index = databases.indexOf(child);
    // A database that is not a child is ignored; otherwise the cached rule is dropped so the next
    // getRule recomputes it, the child's selection is cleared before removal, and the event
    // carries the index it had.
    if (index >= 0) {
      resetStateLocal();
      stateModel.clear(child);
      databases.remove(index);
      child.treeAttach(null, null);
      fireChildRemoved(index, child);
    }
  }

  @Override
  void resetStateLocal() {
    rule = null;
  }

  UiImage getIcon() {
    // May trigger the lazy rule lookup; the rule's result selects the image from the instance
    // image set.
    return images.instance().getImage(getRule().getResult());
  }

  @Override
  public void accept(final SqlUiTreeEntryVisitor visitor) {
    visitor.visit(this);
  }
}
