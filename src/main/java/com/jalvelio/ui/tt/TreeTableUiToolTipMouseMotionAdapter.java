/*
 * Updates the table tooltip while the mouse moves over rows. It finds the row under the pointer,
 * maps it to the model entry, asks the tooltip method for that entry's text and resolves it
 * through `strRes`.
 */
package com.jalvelio.ui.tt;

import com.jalvelio.common.StringResource;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class TreeTableUiToolTipMouseMotionAdapter<TE> extends MouseMotionAdapter {

  private final StringResource strRes;

  private final TreeTableUiToolTipTextMethod<TE> toolTipTextMethod;

  TreeTableUiToolTipMouseMotionAdapter(StringResource strRes, TreeTableUiToolTipTextMethod<TE> toolTipTextMethod) {
    this.strRes = strRes;
    this.toolTipTextMethod = toolTipTextMethod;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void mouseMoved(MouseEvent e) {
    Table<TE> table = (Table<TE>) e.getSource();
    int rowIndex = table.rowAtPoint(e.getPoint());
    // Off any row, the current tooltip text is left as it is.
    if (rowIndex <= -1) {
      return;
    }
    TableModel<TE> tableModel = table.getModel();
    TE entry = tableModel.getEntryAt(table.convertRowIndexToModel(rowIndex));
    String text = toolTipTextMethod.getToolTipText(entry).toText(strRes);
    // Setting the tooltip is skipped when the text is unchanged, so moving within one row does not
    // reset the same text again.
    if (text.equals(table.getToolTipText())) {
      return;
    }
    table.setToolTipText(text);
  }

  interface TableModel<TE> {

    TE getEntryAt(int rowIndex);
  }

  interface Table<TE> {

    TableModel<TE> getModel();

    int convertRowIndexToModel(int viewRowIndex);

    int rowAtPoint(Point p);

    String getToolTipText();

    void setToolTipText(String text);
  }
}
