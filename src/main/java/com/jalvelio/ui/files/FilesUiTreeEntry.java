/*
 * Entry that can appear in the files tree. It reports its path, optional id, rule, detail and
 * selection state model. It moves through loading, loaded and unload with a list of table entries.
 * It exposes tree children and table children as separate lists, and receives its callbacks
 * through treeAttach and tableAttach.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;
import java.util.OptionalInt;

interface FilesUiTreeEntry extends FilesUiEntry {

  boolean isLeaf();
  
  OptionalInt getId();

  TreePath getPath();

  TreeUiRule getRule();

  FilesUiDetail getDetail();
  
  FilesUiSelectionStateModel getStateModel();

  void loading();

  void loaded(List<FilesUiTableEntry> items);
  
  void unload();

  void forget(FilesUiTableEntry treeNode);
  
  List<? extends FilesUiTreeEntry> getTreeChildren();
  
  List<? extends FilesUiTableEntry> getTableChildren();
  
  void accept(FilesUiTreeEntryVisitor visitor);
  
  void tableAttach(FilesUiTableCallback callback);

  @Override
  void treeAttach(FilesUiTreeEntry parent, FilesUiTreeCallback callback);
  
}
