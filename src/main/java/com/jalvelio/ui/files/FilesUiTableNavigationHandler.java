/*
 * Mouse listener that navigates on a click only when three checks pass. The button predicate must
 * accept the event. The click must land in a column whose model id passes the column predicate. It
 * must also hit a row. The row is then mapped to its model entry and passed to the navigation
 * action.
 */
package com.jalvelio.ui.files;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Predicate;

class FilesUiTableNavigationHandler extends MouseAdapter {
  
  private final Predicate<MouseEvent> mouseButton;
  private final Predicate<FileTableColumn.Id> columnId;
  private final FilesUiTableNavigationAction controller;
  
  FilesUiTableNavigationHandler(
      Predicate<MouseEvent> mouseButton,
      Predicate<FileTableColumn.Id> columnId,
      FilesUiTableNavigationAction controller) {
    this.mouseButton = mouseButton;
    this.columnId = columnId;
    this.controller = controller;
  }
  
  @Override
  public void mouseClicked(MouseEvent e) {
    if (!mouseButton.test(e)) {
      return;
    }
    
    FilesUiTable table = (FilesUiTable) e.getSource();
    
    int columnIndex = table.columnAtPoint(e.getPoint());

    // columnAtPoint gives -1 when the point lies outside every column, and rowAtPoint below
    // likewise gives -1 past the last row; either case ends without navigating.
    if (columnIndex == -1) {
      return;
    }
    
    FilesUiTableModel model = table.getModel();
    
    // The view column index is converted to a model index so the id check still works after the
    // user reorders columns.
    if (!columnId.test(model.getColumn(table.convertColumnIndexToModel(columnIndex)).getId())) {
      return;
    }

    int row = table.rowAtPoint(e.getPoint());
    
    if (row != -1) {
      FilesUiTableEntry entry = model.getEntryAt(table.convertRowIndexToModel(row));
      
      controller.navigateTo(entry);
    }
  }
  
}
