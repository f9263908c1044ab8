/*
 * Handles a keyboard action that moves from the entry the table shows to that entry's parent. The
 * event source is cast to `Table`, the shown entry is read from its model, and the controller is
 * asked to navigate to the parent.
 */
package com.jalvelio.ui.tt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class TreeTableUiTableNavigateToParentAction<TTreeEntry, TTableEntry extends TreeTableUiTableNavigateToParentAction.TableEntry<TTreeEntry> > implements ActionListener {

  /**
   * A controller which is used to navigate to the parent entry.
   *
   * @param <TE> the type of the entry
   */
  public interface Controller<TE> {

    void navigateTo(TE entry);
  }

  public static  interface TableModel<TTreeEntry> {

    TTreeEntry getEntry();
  }

  public static  interface Table<TTreeEntry> {

    TableModel<TTreeEntry> getModel();
  }

  public static  interface TableEntry<TTreeEntry> {

    TTreeEntry getParent();
  }

  private final Controller<TTreeEntry> controller;

  TreeTableUiTableNavigateToParentAction(Controller<TTreeEntry> controller) {
    this.controller = controller;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void actionPerformed(ActionEvent e) {
    Table<TTableEntry> table = (Table<TTableEntry>) e.getSource();
    TableModel<TTableEntry> model = table.getModel();
    TTableEntry entry = model.getEntry();
    // Does nothing when the model shows no entry, or when the entry has no parent, so at the top
    // of the tree the key has no effect.
    if (entry != null) {
      TTreeEntry parent = entry.getParent();
      if (parent != null) {
        controller.navigateTo(parent);
      }
    }
  }
}
