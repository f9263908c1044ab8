/*
 * Defines what a table row entry provides: its path, rule, image, deleted flag and entry type,
 * plus attaching it under a parent tree entry with a callback. It also gathers the narrower entry
 * types used by parent navigation and the name and icon renderers.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

public interface TreeTableUiTableEntry<
    BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
    TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
    TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>
> extends TreeTableUiTableNavigateToParentAction.TableEntry<TreeEntry>,
    TreeTableUiTableColumnNameRenderer.TableEntry,
    TreeTableUiTableColumnIconRenderer.TableEntry {

  TreePath getPath();

  TreeUiRule getRule();

  void treeAttach(TreeEntry parent, TreeTableUiTreeCallback<BaseEntry, TreeEntry, TableEntry> tableItemCallback);

  @Override
  UiImage getImage();

  boolean isDeleted();

  TableEntryType getTableEntryType();

  /**
   * Enum values compare by declaration order, so a comparator on this type puts NODE before ITEM
   * before DELETED.
   */
  enum TableEntryType {
    NODE, ITEM, DELETED
  }
}
