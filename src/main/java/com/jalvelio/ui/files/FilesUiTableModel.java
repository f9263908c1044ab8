/*
 * Table model whose rows are the table children of one attached tree entry and whose columns are
 * one of three sets chosen by mode: none, compact or full. Every cell returns the whole row entry,
 * leaving each column's renderer to pick what to show. While an entry is attached, the model
 * registers its callback on it, so tree changes become table events: a full refresh for the
 * parent, a single-row update for a child and a reload for structure changes. Listeners are
 * notified directly in registration order.
 */
package com.jalvelio.ui.files;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

class FilesUiTableModel implements TableModel {

	@SuppressWarnings("EnumEnumInstance")
	enum Mode {
		NONE, COMPACT, FULL
	}

	/**
	 * Empty set used for Mode.NONE and as the initial columns.
	 */
	private final FileTableColumn[] none;
	private final FileTableColumn[] compact;
	private final FileTableColumn[] full;
	private final FilesUiTableCallback parentCallback;

	private final List<TableModelListener> listeners = Lists.newArrayListWithExpectedSize(1);

	/**
	 * Always one of none, compact or full, so setMode can compare by identity.
	 */
	private FileTableColumn[] columns;

	/**
	 * Currently attached tree entry, or null; its table children form the rows.
	 */
	private FilesUiTreeEntry entry = null;
	private List<? extends FilesUiTableEntry> entries = Collections.emptyList();

	FilesUiTableModel(final FileTableColumn[] compact, final FileTableColumn[] full) {
		this.none = new FileTableColumn[0];
		this.compact = compact;
		this.full = full;
		columns = none;
		// The one callback handed to whichever entry is attached. onStructureChanged calls load
		// directly because setEntry would skip an unchanged entry.
		parentCallback = new FilesUiTableCallback() {
			@Override
			public void onStateChanged(final FilesUiTreeEntry entry) {
				fireTableParentChanged();
			}

			@Override
			public void onChildStateChanged(final FilesUiEntry child) {
				fireTableChildChanged(child);
			}

			@Override
			public void onStructureChanged(final FilesUiTreeEntry entry) {
				load(entry);
			}
		};
	}

	/**
	 * A new column set fires a header-row event, which JTable treats as a structure change.
	 * Setting the current mode again fires nothing.
	 */
	public void setMode(final Mode mode) {
		final FileTableColumn[] columns = columnsForMode(mode);
		if (this.columns == columns) {
			return;
		}
		this.columns = columns;
		fireTableHeaderChanged();
	}

	private FileTableColumn[] columnsForMode(final Mode mode) {
		final FileTableColumn[] columns;
		switch (mode) {
			case COMPACT:
				columns = compact;
				break;
			case FULL:
				columns = full;
				break;
			default:
				columns = none;
		}
		return columns;
	}

	/**
	 * The same entry by identity is a no-op, including null twice in a row.
	 */
	public void setEntry(final FilesUiTreeEntry entry) {
		if (this.entry == entry) {
			return;
		}
		load(entry);
	}

	/**
	 * The previous entry is detached first, so only the newest entry keeps this model's callback.
	 * The new entry is then attached and its children are read, and a whole-table change fires
	 * even when both entries are null.
	 */
	private void load(final FilesUiTreeEntry entry) {
		if (this.entry != null) {
			this.entry.tableAttach(null);
			entries = Collections.emptyList();
		}

		if (entry == null) {
			this.entry = null;
			this.entries = Collections.emptyList();
		} else {
			this.entry = entry;
			this.entry.tableAttach(parentCallback);
			this.entries = entry.getTableChildren();
		}

		fireTableParentChanged();
	}

	/**
	 * Row is a model index; callers convert view rows first.
	 */
	FilesUiTableEntry getEntryAt(final int row) {
		return entries.get(row);
	}

	@Override
	public int getRowCount() {
		return entries.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(final int columnIndex) {
		return columns[columnIndex].getName();
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		// Every column has the same class and value, the row entry itself.
		return FilesUiTableEntry.class;
	}

	public FileTableColumn getColumn(final int columnIndex) {
		return columns[columnIndex];
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		return entries.get(rowIndex);
	}

	@Override
	public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addTableModelListener(final TableModelListener l) {
		listeners.add(l);
	}

	@Override
	public void removeTableModelListener(final TableModelListener l) {
		listeners.remove(l);
	}

	private void fireTableHeaderChanged() {
		// Row -1 is TableModelEvent.HEADER_ROW, which signals that the columns changed.
		fireTableChanged(new TableModelEvent(this, -1));
	}

	private void fireTableParentChanged() {
		// The no-row constructor means all rows may have changed.
		fireTableChanged(new TableModelEvent(this));
	}

	/**
	 * Only a table entry that is currently a row produces an event, for its single row; anything
	 * else is ignored. indexOf is a linear search.
	 */
	private void fireTableChildChanged(final FilesUiEntry entry) {
		if (!(entry instanceof FilesUiTableEntry)) {
			return;
		}

		final int index = entries.indexOf(entry);
		if (index != -1) {
			fireTableChanged(new TableModelEvent(this, index));
		}
	}

	private void fireTableChanged(final TableModelEvent e) {
		for (final TableModelListener listener : listeners) {
			listener.tableChanged(e);
		}
	}
}
