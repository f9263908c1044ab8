/*
 * Operations a files view offers its controller on top of busy state. These cover showing detail
 * and controls for a tree entry, navigating to and reloading entries, and reporting the active and
 * expanded entries. The view also opens context menus at given coordinates, creates filter-edit
 * requests and asks the user to confirm an action.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;
import com.jalvelio.ui.filters.EditFiltersRequestEvent;

import java.util.List;
import java.util.Optional;

interface FilesUiView extends FilesUiTableView {
  
  void setDetail(FilesUiTreeEntry entry, FilesUiDetail detail);

  void navigateTo(FilesUiTreeEntry treeNode);

  FilesUiTreeEntry getActiveTreeEntry();

  void reload();

  boolean isEntryExpanded(FilesUiTreeEntry entry);

  EditFiltersRequestEvent createEditFiltersRequestEvent();
  
  void showTableContextMenu(int x, int y, List<FilesUiTableEntry> selectedNodes);

  void showTreeContextMenu(int x, int y, FilesUiTreeEntry entry);
  
  boolean confirmAction(UiText messageCode, Optional<String> messageDetails);
  
  void setControls(FilesUiTreeEntry entry, FilesUiDetail detail);
  
}
