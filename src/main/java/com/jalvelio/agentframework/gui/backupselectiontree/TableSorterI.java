package com.jalvelio.agentframework.gui.backupselectiontree;

import javax.swing.table.TableModel;

/**
 * The model of a sortable detail table that a tree node fills.
 */
public interface TableSorterI extends TableModel {
}
