/*
 * Declares the notices sent when an entry's state, children or whole subtree structure change.
 */
package com.jalvelio.ui.files;

/**
 * FilesUiTreeModel turns these notifications into Swing TreeModelEvents.
 */
interface FilesUiTreeEntryCallback {

  void onStateChanged(FilesUiEntry entry);

  void onChildInserted(FilesUiTreeEntry entry, int index, FilesUiTreeEntry treeEntry);

  /**
   * Removal passes any entry as the child, while insertion passes only a tree entry.
   */
  void onChildRemoved(FilesUiTreeEntry entry, int index, FilesUiEntry child);

  void onStructureChanged(FilesUiTreeEntry entry);
  
}
