/*
 * Tree-level actions layered on the table actions. They cover editing filters and refreshing,
 * including and clearing a computer or network. Including, excluding and removing can also apply
 * to a name filter with a node list. Include for a computer or network has a matching
 * isIncludeSupported query, and adding network volumes has its own support check.
 */
package com.jalvelio.ui.files;

import com.jalvelio.selection.ItemNameFilter;

import java.util.List;

interface FilesUiTreeActionsController extends FilesUiTableActionsController {
  
  void editFilters();
  
  void refresh(FilesUiComputer computer);
  
  void refresh(FilesUiNetwork network);
  
  boolean isIncludeSupported(FilesUiComputer computer);

  boolean isIncludeSupported(FilesUiNetwork network);
  
  void include(FilesUiComputer computer);

  void include(FilesUiNetwork network);

  void include(ItemNameFilter nameFilter, List<FilesUiNode> nodes);

  void exclude(ItemNameFilter nameFilter, List<FilesUiNode> nodes);

  void remove(FilesUiComputer computer);

  void remove(FilesUiNetwork network);

  void remove(ItemNameFilter nameFilter, List<FilesUiNode> nodes);

  void clear(FilesUiComputer computer);

  void clear(FilesUiNetwork network);

  boolean isNetworkVolumeManagementSupported();
  
  void addNetworkVolume(FilesUiNetwork network);

}
