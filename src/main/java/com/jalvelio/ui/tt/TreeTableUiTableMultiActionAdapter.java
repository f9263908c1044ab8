/*
 * Turns a keyboard action on a table into a call that receives the entries of all selected rows.
 * The source is cast to the small `Table` interface, and the rows are mapped to model entries in
 * the order of `getSelectedRows`.
 */
package com.jalvelio.ui.tt;

import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

public class TreeTableUiTableMultiActionAdapter<TE> implements ActionListener {

  private final TreeTableUiTableMultiAction<TE> action;

  TreeTableUiTableMultiActionAdapter(TreeTableUiTableMultiAction<TE> action) {
    this.action = action;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void actionPerformed(ActionEvent e) {
    Table<TE> table = (Table<TE>) e.getSource();
    TableModel<TE> model = table.getModel();
    int[] rows = table.getSelectedRows();
    List<TE> list = Lists.newArrayListWithExpectedSize(rows.length);
    for (int rowIndex : rows) {
      // View indices are converted to model indices so that a sorted view still picks the right
      // entries. With no selection the list is empty, and the action is still called.
      TE entry = model.getEntryAt(table.convertRowIndexToModel(rowIndex));
      list.add(entry);
    }
    action.accept(list);
  }

  public static  interface TableModel<TE> {

    TE getEntryAt(int rowIndex);
  }

  public static  interface Table<TE> {

    TableModel<TE> getModel();

    int[] getSelectedRows();

    int convertRowIndexToModel(int viewRowIndex);
  }
}
