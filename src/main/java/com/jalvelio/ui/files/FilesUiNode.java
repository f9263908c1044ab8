/*
 * Models a volume, special path, network share, mount, folder or link as both a tree node and a
 * table row, whose children are loaded lazily through loading(), loaded() and unload(). A load
 * splits the children into the full table list and the tree list, which holds only non-link nodes.
 * The selection rule comes from the shared FilesUiSelectionStateModel and is cached until
 * resetState() clears it; each include, exclude, remove or clear resets the cache, changes the
 * model, then fires a state change. The optional error decides greying, message text and image.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiFilterState;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.UiNodeImages;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;

class FilesUiNode extends FilesUiBaseTreeEntry implements FilesUiTableEntry, FilesUiTreeEntry {

  enum Type {
    LOCAL, NETWORK, SPECIAL, MOUNT, FOLDER, LINK;

    /**
     * The special check runs first, so a path that is both special and a network share is typed
     * SPECIAL.
     */
    static Type getRootType(String path) {
      if (SpecialPath.isSpecialPath(path)) {
        return SPECIAL;
      } else if (NetworkPath.isNetworkShare(path)) {
        return NETWORK;
      } else {
        return LOCAL;
      }
    }
  }

  public static enum Error {
    OFFLINE,
    LOGICAL,
    SCAN_ERROR,
    META_ERROR,
    PROCESS_ERROR,
    PROCESS_FATAL,
    SERVER_FATAL,
    UNKNOWN;
  }

  private static final UiText VOLUME_TYPE_INFO = UiText.resource("ui.files.node.type.volume");
  private static final UiText SPECIAL_TYPE_INFO = UiText.resource("ui.files.node.type.special");
  private static final UiText NETWORK_TYPE_INFO = UiText.resource("ui.files.node.type.network");
  private static final UiText FOLDER_TYPE_INFO = UiText.resource("ui.files.node.type.folder");
  private static final UiText MOUNT_TYPE_INFO = UiText.resource("ui.files.node.type.mount");
  private static final UiText LINK_TYPE_INFO = UiText.resource("ui.files.node.type.link");

  private final OptionalInt id;
  private final TreePath path;
  private final OptionalLong lastModified;
  private final FilesUiSelectionStateModel stateModel;
  private final FilesUiImages images;
  private final Type type;
  private final Optional<Error> error;

  /**
   * Every loaded entry, items and nodes alike, in table order; treeChildren holds only the nodes
   * shown in the tree.
   */
  private List<FilesUiTableEntry> children;
  private List<FilesUiNode> treeChildren;
  /**
   * Cached result of stateModel.getNodeSelectionState(this); null means it must be fetched again
   * on the next getRule().
   */
  private TreeUiRule rule;
  private LoadState loadState;

  FilesUiNode(
      OptionalInt id,
      TreePath path,
      OptionalLong lastModified,
      FilesUiSelectionStateModel stateModel,
      FilesUiImages images,
      Type type,
      Optional<Error> error) {
    this.id = id;
    this.path = path;
    this.lastModified = lastModified;
    this.stateModel = stateModel;
    this.images = images;
    this.type = type;
    this.error = error;
    // Only children gets an empty list here; treeChildren stays null until loaded() or unload()
    // sets it.
    this.children = Collections.emptyList();
    this.loadState = LoadState.UNLOADED;
  }

  @Override
  public OptionalInt getId() {
    return id;
  }

  @Override
  public TreePath getPath() {
    return path;
  }

  @Override
  public OptionalLong getLastModified() {
    return lastModified;
  }

  public Type getType() {
    return type;
  }

  @Override
  public TableEntryType getTableEntryType() {
    return TableEntryType.NODE;
  }

  @Override
  public FilesUiSelectionStateModel getStateModel() {
    return stateModel;
  }

  @Override
  public TreeUiRule getRule() {
    // Fetched lazily, so repeated renders reuse one lookup until resetStateLocal() nulls the
    // cache.
    if (rule == null) {
      rule = stateModel.getNodeSelectionState(this);
    }

    return rule;
  }

  @Override
  public FilesUiDetail getDetail() {
    return FilesUiDetail.FILE_FULL_TABLE;
  }

  List<TreeUiFilterState> getFilterRules() {
    return stateModel.getFilterStates(this);
  }

  LoadState getLoadState() {
    return loadState;
  }

  @Override
  public List<? extends FilesUiEntry> getChildren() {
    return children;
  }

  @Override
  public boolean isLeaf() {
    // The LOADED test comes first, so the short-circuit keeps treeChildren, still null before any
    // load, from being read.
    return loadState == LoadState.LOADED && treeChildren.isEmpty();
  }

  @Override
  public void loading() {
    loadState = LoadState.LOADING;
    fireStateChanged();
  }

  private void loadChildren(List<FilesUiTableEntry> children) {
    // The previous children are detached before the new ones are attached.
    treeChildrenDetach(this.children);

    // The count covers every tree entry, links included, so it is only a capacity bound: links are
    // skipped below and the list may end up smaller.
    int treeChildCount = 0;
    for (FilesUiEntry child : children) {
      if (child instanceof FilesUiTreeEntry) {
        treeChildCount++;
      }
    }

    ArrayList<FilesUiNode> treeChildren = Lists.newArrayListWithCapacity(treeChildCount);
    for (FilesUiTableEntry child : children) {
      // Items are ignored and only non-link nodes enter the tree list, so links appear in the
      // table but never expand in the tree.
      child.accept(new FilesUiTableEntryVisitor() {
        @Override
        public void visit(FilesUiItem item) {
        }

        @Override
        public void visit(FilesUiNode node) {
          if (node.getType() != Type.LINK) {
            treeChildren.add(node);
          }
        }
      });
    }

    // The new children are attached before the fields switch to them.
    treeChildrenAttach(children);
    this.children = children;
    this.treeChildren = treeChildren;
  }

  @Override
  public void loaded(List<FilesUiTableEntry> children) {
    loadChildren(children);
    // Drops the cached rule, which may be stale after the children changed.
    resetState();
    // LOADED is set before the event so listeners see the new isLeaf() result.
    loadState = LoadState.LOADED;
    fireStructureChanged();
  }

  @Override
  public void unload() {
    this.children = Collections.emptyList();
    this.treeChildren = Collections.emptyList();
    this.loadState = LoadState.UNLOADED;
    fireStructureChanged();
  }

  public Optional<Error> getError() {
    return error;
  }

  @Override
  boolean isForegroundGrayedOut() {
    // Scan, meta and process errors leave the node readable; every other error greys it out.
    if (error.isPresent()) {
      switch (error.get()) {
        case SCAN_ERROR:
        case META_ERROR:
        case PROCESS_ERROR:
          return false;
        case OFFLINE:
        case LOGICAL:
        case PROCESS_FATAL:
        case SERVER_FATAL:
        case UNKNOWN:
        default:
          return true;
      }
    } else {
      // Reached only when no error is present, so this always returns false.
      return error.isPresent();
    }
  }

  @Override
  public List<FilesUiTableEntry> getTableChildren() {
    return children;
  }

  @Override
  public List<FilesUiNode> getTreeChildren() {
    return treeChildren;
  }

  /**
   * Every rule mutator follows the same order: clear the cached rule, update the model, then
   * notify so the next getRule() recomputes.
   */
  public void include() {
    resetState();
    stateModel.include(this);
    fireStateChanged();
  }

  public void include(ItemNameFilter filter) {
    resetState();
    stateModel.include(this, filter);
    fireStateChanged();
  }

  public void exclude() {
    resetState();
    stateModel.exclude(this);
    fireStateChanged();
  }

  public void exclude(ItemNameFilter filter) {
    resetState();
    stateModel.exclude(this, filter);
    fireStateChanged();
  }

  public void remove() {
    resetState();
    stateModel.removeRule(this);
    fireStateChanged();
  }

  public void remove(ItemNameFilter filter) {
    resetState();
    stateModel.removeRule(this, filter);
    fireStateChanged();
  }

  public void clear() {
    resetState();
    stateModel.clear(this);
    fireStateChanged();
  }

  @Override
  void resetStateLocal() {
    this.rule = null;
  }

  public void forget() {
    // Removal is done by the parent, which owns the child lists.
    FilesUiTreeEntry parent = getParent();
    parent.forget(this);
  }

  @Override
  public void forget(FilesUiTableEntry child) {
    // A child not in the table list is ignored, so a repeated forget does nothing.
    int index = this.children.indexOf(child);
    if (index >= 0) {
      resetStateLocal();
      // The child's own rules are cleared in the model before it is detached with a null parent.
      stateModel.clear(child);
      this.children.remove(index);
      child.treeAttach(null, null);
      fireChildRemoved();

      // The index is looked up again in the tree list because positions differ: with children
      // [item a, node b], b is table index 1 but tree index 0, and the tree event needs 0.
      index = this.treeChildren.indexOf(child);
      if (index >= 0) {
        this.treeChildren.remove(index);
        fireTreeChildRemoved(index, child);
      }
    }
  }

  @Override
  Optional<UiText> getErrorMessage() {
    // LOGICAL maps to an empty message, so such nodes show no error text.
    return getError().flatMap(this::getErrorMessage);
  }

  private Optional<UiText> getErrorMessage(Error error) {
    switch (error) {
      case SCAN_ERROR:
        return Optional.of(UiText.resource("ui.files.node.scan.error"));
      case META_ERROR:
        return Optional.of(UiText.resource("ui.files.node.meta.error"));
      case PROCESS_ERROR:
        return Optional.of(UiText.resource("ui.files.node.process.error"));
      case OFFLINE:
        return Optional.of(UiText.resource("ui.files.node.offline"));
      case LOGICAL:
        return Optional.empty();
      case PROCESS_FATAL:
        return Optional.of(UiText.resource("ui.files.node.process.fatal"));
      case SERVER_FATAL:
        return Optional.of(UiText.resource("ui.files.node.server.fatal"));
      case UNKNOWN:
      default:
        return Optional.of(UiText.resource("ui.files.node.error.unknown"));
    }
  }

  @Override
  public List<FilesUiBadge> getBadges() {
    return Collections.emptyList();
  }

  @Override
  public UiImage getImage() {
    // The rule is read before the LOGICAL check, so the cache is filled even when the logical
    // image wins.
    TreeUiRule.Result result = getRule().getResult();

    UiNodeImages nodeImages;
    // LOCAL and SPECIAL share the local volume images; MOUNT, FOLDER and LINK use the generic node
    // images.
    switch (type) {
      case LOCAL:
        // fallthrough
      case SPECIAL:
        nodeImages = images.localVolume();
        break;
      case NETWORK:
        nodeImages = images.networkVolume();
        break;
      default:
        nodeImages = images.node();
        break;
    }

    // A LOGICAL error replaces the image for the selection result with the set's logical image.
    if (Optional.of(Error.LOGICAL).equals(getError())) {
      return nodeImages.logical();
    }

    return nodeImages.getImage(result);
  }

  @Override
  public OptionalLong getSize() {
    return OptionalLong.empty();
  }

  @Override
  public UiText getTypeInfo() {
    // Each of the six types has its own text; the default branch returning null is reached by no
    // current constant.
    switch (type) {
      case LOCAL:
        return VOLUME_TYPE_INFO;
      case SPECIAL:
        return SPECIAL_TYPE_INFO;
      case NETWORK:
        return NETWORK_TYPE_INFO;
      case LINK:
        return LINK_TYPE_INFO;
      case FOLDER:
        return FOLDER_TYPE_INFO;
      case MOUNT:
        return MOUNT_TYPE_INFO;
      default:
        return null;
    }
  }

  @Override
  public UiText getToolTipText() {
    TreeUiRule rule = getRule();
    // The order sets priority: a profile exclusion wins over a profile inclusion, which wins over
    // a global user exclusion.
    if (rule.isExcludedByProfile()) {
      return UiText.resource("ui.files.node.profile.excluded");
    } else if (rule.isIncludedByProfile()) {
      return UiText.resource("ui.files.node.profile.included");
    } else if (rule.isExcludedByUserGlobal()) {
      return UiText.resource("ui.files.node.user.global.excluded");
    } else {
      return UiText.resource("ui.files.table.tooltip");
    }
  }

  @Override
  public void accept(FilesUiTableEntryVisitor visitor) {
    // Each accept overload calls visit(this), so the visitor's FilesUiNode overload runs whichever
    // visitor interface is used.
    visitor.visit(this);
  }

  @Override
  public void accept(FilesUiTreeEntryVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public void accept(FilesUiEntryVisitor visitor) {
    visitor.visit(this);
  }
}
