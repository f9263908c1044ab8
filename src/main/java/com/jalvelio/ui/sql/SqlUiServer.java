package com.jalvelio.ui.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;
import java.util.Optional;

/**
 * Tree entry for an SQL server.
 */
class SqlUiServer extends SqlUiBaseTreeEntry {

  enum Error {
    OFFLINE,
    /** General error */
    UNKNOWN
  }

  private final TreePath path;

  private final SqlUiSelectionStateModel stateModel;

  private final SqlUiImages images;

  private final List<SqlUiInstance> instances;

  /**
   * Only stored and exposed through isReadOnly here.
   */
  private final boolean readOnly;

  private final Optional<Error> error;

  private TreeUiRule rule;

  /**
   * Construct a server entry.
   *
   * @param path tree path of this server
   * @param stateModel the selection state model
   * @param images images used
   * @param instances the SQL instances within this server
   * @param readOnly is it readonly?
   * @param error the error reported for this server, if any
   */
  SqlUiServer(
      TreePath path,
      SqlUiSelectionStateModel stateModel,
      SqlUiImages images,
      List<SqlUiInstance> instances,
      boolean readOnly,
      Optional<Error> error) {
    this.path = path;
    this.stateModel = stateModel;
    this.images = images;
    this.instances = instances;
    this.readOnly = readOnly;
    this.error = error;
    // Gives each instance its back-reference to this server.
    for (SqlUiInstance instance : instances) {
      instance.setServer(this);
    }
  }

  @Override
  public boolean isLeaf() {
    return instances.isEmpty();
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public SqlUiSelectionStateModel getStateModel() {
    return stateModel;
  }

  @Override
  public boolean isClearSupported() {
    return true;
  }

  /**
   * A server cannot forget through the generic overload; it always throws. Instances are removed
   * with the SqlUiInstance overload below.
   */
  @Override
  public void forget(SqlUiTreeEntry child) {
    throw new UnsupportedOperationException();
  }

  public void forget(SqlUiInstance child) {
    // Does nothing when the instance is not a child. The index is taken before removal, because
    // fireChildRemoved reports the old position.
    int index = instances.indexOf(child);
    if (index >= 0) {
      resetStateLocal();
      stateModel.clear(child);
      instances.remove(index);
      child.treeAttach(null, null);
      fireChildRemoved(index, child);
    }
  }

  @Override
  public List<SqlUiInstance> getChildren() {
    return instances;
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  public String getName() {
    return path.getName();
  }

  public Optional<Error> getError() {
    return error;
  }

  @Override
  public TreeUiRule getRule() {
    // The rule is cached until resetStateLocal. Only this entry's cache is cleared there; instance
    // and database rules derived from it stay cached.
    if (rule == null) {
      rule = stateModel.getServerSelectionState(this);
    }
    return rule;
  }

  @Override
  void resetStateLocal() {
    rule = null;
  }

  UiImage getIcon() {
    return images.server().getImage(getRule().getResult());
  }

  @Override
  public void accept(final SqlUiTreeEntryVisitor visitor) {
    visitor.visit(this);
  }
}
