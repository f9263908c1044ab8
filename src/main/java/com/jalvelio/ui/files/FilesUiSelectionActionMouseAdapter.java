/*
 * Runs a selection action when a mouse button is pressed and released over a matching column of a
 * FilesUiTable, as long as the selection does not change in between. mousePressed stores the
 * selected view rows and their model entries in two shared fields. mouseReleased checks them
 * against the current selection, performs the action at the release point, and then resets both
 * fields. A press that fails any check leaves the list empty, so the next release does nothing.
 */
package com.jalvelio.ui.files;

import com.google.common.collect.Lists;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

class FilesUiSelectionActionMouseAdapter extends MouseAdapter {
	private final Predicate<MouseEvent> mouseButton;
	private final Predicate<FileTableColumn.Id> columnId;
	private final SelectionAction action;
	private final boolean consumeEvent;
	private int[] rows;
	private List<FilesUiTableEntry> list = Collections.emptyList();

	FilesUiSelectionActionMouseAdapter(Predicate<MouseEvent> mouseButton, Predicate<FileTableColumn.Id> columnId,
			SelectionAction action, boolean consumeEvent) {
		super();
		this.mouseButton = mouseButton;
		this.columnId = columnId;
		this.action = action;
		this.consumeEvent = consumeEvent;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Clearing first means a stale snapshot from an earlier press can never reach
		// mouseReleased.
		this.rows = null;
		this.list = Collections.emptyList();
		if (!mouseButton.test(e)) {
			return;
		}
		FilesUiTable table = (FilesUiTable) e.getSource();
		int columnIndex = table.columnAtPoint(e.getPoint());
		if (columnIndex == -1) {
			return;
		}
		FilesUiTableModel model = table.getModel();
		if (!columnId.test(model.getColumn(table.convertColumnIndexToModel(columnIndex)).getId())) {
			return;
		}
		int rowIndex = table.rowAtPoint(e.getPoint());
		if (rowIndex == -1) {
			return;
		}
		// A press inside an existing multi-row selection keeps that selection, so the action gets
		// every selected row; a press outside it selects just that row.
		if (!table.isRowSelected(rowIndex)) {
			table.setRowSelectionInterval(rowIndex, rowIndex);
		}
		int[] rows = table.getSelectedRows();
		List<FilesUiTableEntry> list = Lists.newArrayListWithExpectedSize(rows.length);
		for (int selectedRowIndex : rows) {
			FilesUiTableEntry entry = model.getEntryAt(table.convertRowIndexToModel(selectedRowIndex));
			list.add(entry);
		}
		this.rows = rows;
		this.list = list;
		if (consumeEvent) {
			table.grabFocus();
			e.consume();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (mouseButton.test(e) && !list.isEmpty()) {
			FilesUiTable table = (FilesUiTable) e.getSource();
			// Row indices are view indices, so sorting or any other selection change between press
			// and release skips the action.
			if (Arrays.equals(rows, table.getSelectedRows())) {
				action.perform(e.getX(), e.getY(), list);
			}
		}
		list = Collections.emptyList();
		rows = null;
	}
}
