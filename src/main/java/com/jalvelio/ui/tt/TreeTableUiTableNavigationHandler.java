/*
 * Navigates to a row's entry when a mouse click passes two filters: the button and click test, and
 * the column test. The column test is applied to the model column under the pointer. When both
 * pass, the clicked view row is converted to a model row and its entry goes to `navigateTo`.
 * Clicks outside any column, in a rejected column or below the last row are ignored.
 */
package com.jalvelio.ui.tt;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Predicate;

public class TreeTableUiTableNavigationHandler<TE>  extends MouseAdapter {

  private final Predicate<MouseEvent> mouseButton;

  private final Predicate<TreeTableUiTableColumn> column;

  private final TreeTableUiTableNavigationAction<TE> controller;

  TreeTableUiTableNavigationHandler(Predicate<MouseEvent> mouseButton, Predicate<TreeTableUiTableColumn> column, TreeTableUiTableNavigationAction<TE> controller) {
    this.mouseButton = mouseButton;
    this.column = column;
    this.controller = controller;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void mouseClicked(MouseEvent e) {
    if (!mouseButton.test(e)) {
      return;
    }

    Table<TE> table = (Table<TE>) e.getSource();
    int columnIndex = table.columnAtPoint(e.getPoint());
    if (columnIndex == -1) {
      return;
    }
    TableModel<TE> model = table.getModel();
    // The view column index is converted to a model index first, so the test still sees the right
    // column after the user reorders columns.
    if (!column.test(model.getColumn(table.convertColumnIndexToModel(columnIndex)))) {
      return;
    }

    int row = table.rowAtPoint(e.getPoint());
    // Returns -1 when the click is below the last row, for example in the empty area of a short
    // table.
    if (row != -1) {
      TE entry = model.getEntryAt(table.convertRowIndexToModel(row));
      controller.navigateTo(entry);
    }
  }

  public static  interface TableModel<TE> {

    TreeTableUiTableColumn getColumn(int columnIndex);

    TE getEntryAt(int rowIndex);
  }

  public static  interface Table<TE> {

    TableModel<TE> getModel();

    int columnAtPoint(Point p);

    int convertColumnIndexToModel(int viewColumnIndex);

    int convertRowIndexToModel(int viewRowIndex);

    int rowAtPoint(Point p);
  }
}
