/*
 * Row sorter that applies each column's own comparator to whole row entries. useToString returns
 * false so comparators receive the entry objects rather than their string forms. Columns without a
 * comparator cannot be sorted.
 */
package com.jalvelio.ui.files;

import java.util.Comparator;

import javax.swing.table.TableRowSorter;

class FilesUiTableModelRowSorter extends TableRowSorter<FilesUiTableModel> {

	FilesUiTableModelRowSorter(final FilesUiTable table) {
		super(table.getModel());
	}

	@Override
	protected boolean useToString(final int column) {
		return false;
	}

	@Override
	public boolean isSortable(final int column) {
		return getModel().getColumn(column).getComparator() != null;
	}

	@Override
	public Comparator<?> getComparator(final int column) {
		return getModel().getColumn(column).getComparator();
	}

}
