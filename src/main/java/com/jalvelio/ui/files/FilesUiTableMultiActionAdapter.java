/*
 * Turns an action event fired by a FilesUiTable into one call on a FilesUiTableMultiAction,
 * passing the entries of the selected rows in view order; with no selection the action still runs
 * with an empty list.
 */
package com.jalvelio.ui.files;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

class FilesUiTableMultiActionAdapter implements ActionListener {
  
  private final FilesUiTableMultiAction action;
  
  FilesUiTableMultiActionAdapter(FilesUiTableMultiAction action) {
    this.action = action;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // The event source must be a FilesUiTable, otherwise this cast throws ClassCastException.
    FilesUiTable table = (FilesUiTable) e.getSource();
    
    FilesUiTableModel model = table.getModel();
    
    int[] rows = table.getSelectedRows();
    List<FilesUiTableEntry> list = Lists.newArrayListWithExpectedSize(rows.length);

    for (int rowIndex : rows) {
      // Selected indices are view rows, so each is converted to a model row first; after sorting,
      // view row 0 may map to model row 5.
      FilesUiTableEntry entry = model.getEntryAt(table.convertRowIndexToModel(rowIndex));
      
      list.add(entry);
    }

    action.accept(list);
  }
  
}
