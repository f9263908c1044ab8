/*
 * Runs a selection action when a mouse press and its release both land on a table row. On press,
 * the adapter checks the button, the column under the pointer and the row. It may narrow the
 * selection to the pressed row, and it snapshots the selected view rows and their model entries
 * into `rows` and `list`. On release, the action runs only if the button still matches, a snapshot
 * exists and the selection is unchanged. Both handlers clear the snapshot, so each release pairs
 * with the press just before it.
 */
package com.jalvelio.ui.tt;

import com.google.common.collect.Lists;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

class TreeTableUiSelectionActionMouseAdapter<TE> extends MouseAdapter {

  private final Predicate<MouseEvent> mouseButton;

  private final Predicate<TreeTableUiTableColumn> column;

  private final TreeTableUiSelectionAction<TE> action;

  private final boolean consumeEvent;

  /**
   * View row indices selected at the last accepted press, or null when no press is pending.
   */
  private int[] rows;

  /**
   * Entries captured at the last accepted press; empty means the next release does nothing.
   */
  private List<TE> list = Collections.emptyList();

  TreeTableUiSelectionActionMouseAdapter(Predicate<MouseEvent> mouseButton, Predicate<TreeTableUiTableColumn> column, TreeTableUiSelectionAction<TE> action, boolean consumeEvent) {
    this.mouseButton = mouseButton;
    this.column = column;
    this.action = action;
    this.consumeEvent = consumeEvent;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void mousePressed(MouseEvent e) {
    // Clears any earlier snapshot first, so a press that fails a check below leaves nothing for
    // the release to act on.
    rows = null;
    list = Collections.emptyList();

    if (!mouseButton.test(e)) {
      return;
    }
    Table<TE> table = (Table<TE>) e.getSource();

    int columnIndex = table.columnAtPoint(e.getPoint());
    if (columnIndex == -1) {
      return;
    }
    TableModel<TE> model = table.getModel();
    if (!column.test(model.getColumn(table.convertColumnIndexToModel(columnIndex)))) {
      return;
    }

    int rowIndex = table.rowAtPoint(e.getPoint());
    if (rowIndex == -1) {
      return;
    }
    // Pressing an already selected row keeps a multi-row selection, so the action gets all of it.
    // Pressing an unselected row, say view row 3 while rows 1 and 2 are selected, replaces the
    // selection with just [3].
    if (!table.isRowSelected(rowIndex)) {
      table.setRowSelectionInterval(rowIndex, rowIndex);
    }

    int[] rows = table.getSelectedRows();
    List<TE> list = Lists.newArrayListWithExpectedSize(rows.length);
    for (int selectedRowIndex : rows) {
      TE entry = model.getEntryAt(table.convertRowIndexToModel(selectedRowIndex));
      list.add(entry);
    }
    this.rows = rows;
    this.list = list;

    // Focus moves to the table and the press is marked consumed, so later listeners that check
    // isConsumed can skip it.
    if (consumeEvent) {
      table.grabFocus();
      e.consume();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void mouseReleased(MouseEvent e) {
    if (mouseButton.test(e) && !list.isEmpty()) {
      Table<TE> table = (Table<TE>) e.getSource();
      // If the selection changed between press and release, for example from [3] to [3, 4], the
      // arrays differ and the action is skipped.
      if (Arrays.equals(rows, table.getSelectedRows())) {
        action.perform(e.getX(), e.getY(), list);
      }
    }
    list = Collections.emptyList();
    rows = null;
  }

  interface TableModel<TE> {

    TreeTableUiTableColumn getColumn(int columnIndex);

    TE getEntryAt(int rowIndex);
  }

  interface Table<TE> {

    TableModel<TE> getModel();

    int columnAtPoint(Point p);

    int convertColumnIndexToModel(int viewColumnIndex);

    int convertRowIndexToModel(int viewRowIndex);

    int rowAtPoint(Point p);

    boolean isRowSelected(int row);

    void setRowSelectionInterval(int index0, int index1);

    int[] getSelectedRows();

    void grabFocus();
  }
}
