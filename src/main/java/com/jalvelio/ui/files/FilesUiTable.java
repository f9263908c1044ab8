/*
 * Swing table that lists the children of one tree entry, one row per entry, where every cell holds
 * the whole entry object and each column's own renderer and comparator decide what to show and how
 * to sort. Columns come in a compact and a full set, both built here and handed to
 * FilesUiTableModel, which switches between them by mode. Each switch rebuilds the column model,
 * so fitColumns reapplies the widths afterwards. Mouse clicks, the space and Enter keys and mouse
 * motion are passed to the FilesUiTableController for navigation, inclusion toggling, context
 * menus and tooltips.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;
import com.google.common.math.LongMath;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class FilesUiTable extends JTable {

	private final StringResource strRes;
	private final UiImages uiImages;

	FilesUiTable(final StringResource strRes, final UiStyles styles, final UiImages uiImages, final FilesUiTableController controller) {
		// JTable's constructor needs a model before the fields below are set, and the column
		// factories read strRes and uiImages, so an empty placeholder model is passed here and
		// replaced by setModel below.
		super(new FilesUiTableModel(new FileTableColumn[0], new FileTableColumn[0]));

		this.strRes = strRes;
		this.uiImages = uiImages;

		setModel(new FilesUiTableModel(createCompactColumns(), createFullColumns()));
		// With automatic column creation on, each header-change event from the model rebuilds the
		// column model from the current column set. This is what makes a mode switch change the
		// visible columns.
		setAutoCreateColumnsFromModel(true);
		setShowGrid(false);
		setRowHeight(styles.getTableRowHeight());
		setToolTipText(strRes.getString("ui.files.table.tooltip"));
		setIntercellSpacing(new Dimension(0, 0));

		// The existing mouse listeners are taken off and put back after the custom handlers, so
		// the custom handlers are registered ahead of them.
		final MouseListener[] originalListeners = getMouseListeners();
		for (final MouseListener listener : originalListeners) {
			removeMouseListener(listener);
		}
		addMouseListener(newTableNavigationHandler(controller::navigateTo));
		// A left click in the icon column asks the controller to include the clicked rows; the
		// click coordinates are ignored.
		addMouseListener(newTableToggleHandler((x, y, list) -> controller.toggle(list, FilesUiTableController.ToggleMode.INCLUDE)));
		addMouseListener(newTablePopupHandler(controller::showTableContextMenu));
		addMouseMotionListener(new ToolTipMouseMotionAdapter(strRes, controller::getToolTipText));
		for (final MouseListener listener : originalListeners) {
			addMouseListener(listener);
		}

		// Space toggles the rows the adapter passes in ALL mode. Enter navigates only when exactly
		// one row is passed and does nothing for zero or several rows.
		registerKeyboardAction(new FilesUiTableMultiActionAdapter(rows -> controller.toggle(rows, FilesUiTableController.ToggleMode.ALL)), KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), WHEN_FOCUSED);
		registerKeyboardAction(new FilesUiTableMultiActionAdapter(rows -> {
			if (rows.size() == 1) {
				controller.navigateTo(rows.get(0));
			}
		}), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);

		setRowSorter(new FilesUiTableModelRowSorter(this));
		// Header text is centred only when the header renderer is a JLabel; other renderers are
		// left unchanged.
		final TableCellRenderer renderer = getTableHeader().getDefaultRenderer();
		if (renderer instanceof JLabel) {
			((JLabel) renderer).setHorizontalAlignment(SwingConstants.CENTER);
		}

		final FilesUiTableModel model = getModel();
		// The table starts in full mode with no entry: full columns and zero rows.
		model.setMode(FilesUiTableModel.Mode.FULL);

		fitColumns(model);
	}

	@Override
	public FilesUiTableModel getModel() {
		return (FilesUiTableModel) super.getModel();
	}

	private FileTableColumn[] createCompactColumns() {
		return new FileTableColumn[] { createIconColumn(), createNameColumn(), createTypeColumn() };
	}

	private FileTableColumn[] createFullColumns() {
		return new FileTableColumn[] { createIconColumn(), createNameColumn(), createSizeColumn(), createDateColumn(), createTypeColumn() };
	}

	/**
	 * Maps the view column to its model index, because columns can be reordered. It then uses that
	 * column's own renderer and falls back to JTable's class-based default only when the column
	 * has none.
	 */
	@Override
	public TableCellRenderer getCellRenderer(final int row, final int column) {
		final FilesUiTableModel model = getModel();
		final FileTableColumn typeColumn = model.getColumn(convertColumnIndexToModel(column));
		final TableCellRenderer renderer = typeColumn.getCellRenderer();
		if (renderer != null) {
			return renderer;
		}
		return super.getCellRenderer(row, column);
	}

	/**
	 * Switches to the empty column set and detaches the current entry, leaving no columns and no
	 * rows.
	 */
	void setEmptyDataModel() {
		final FilesUiTableModel model = getModel();
		model.setMode(FilesUiTableModel.Mode.NONE);
		model.setEntry(null);
		fitColumns(model);
	}

	/**
	 * Mode is set first, then the entry is loaded, then widths are refitted because a mode change
	 * rebuilds the columns.
	 */
	void setCompactDataModel(final FilesUiTreeEntry entry) {
		final FilesUiTableModel model = getModel();
		model.setMode(FilesUiTableModel.Mode.COMPACT);
		model.setEntry(entry);
		fitColumns(model);
	}

	/**
	 * Same sequence as setCompactDataModel but with the full column set, which adds size and date.
	 */
	void setFullDataModel(final FilesUiTreeEntry entry) {
		final FilesUiTableModel model = getModel();
		model.setMode(FilesUiTableModel.Mode.FULL);
		model.setEntry(entry);
		fitColumns(model);
	}

	/**
	 * Copies each column's preferred width from its FileTableColumn and pins fixed-width columns
	 * by setting min and max to that width. Auto-resize is off during the loop so the table does
	 * not redistribute space while widths change, and the previous mode is restored in finally
	 * even if a lookup throws.
	 */
	private void fitColumns(final FilesUiTableModel dataModel) {
		final int mode = getAutoResizeMode();
		try {
			setAutoResizeMode(AUTO_RESIZE_OFF);
			final TableColumnModel columnModel = getColumnModel();
			for (int i = 0; i < columnModel.getColumnCount(); i++) {
				final TableColumn tableColumn = columnModel.getColumn(i);
				// The view index is mapped to the model index so each width comes from the
				// matching data column.
				final FileTableColumn dataColumn = dataModel.getColumn(convertColumnIndexToModel(i));
				final int width = dataColumn.getPreferredWidth();
				final boolean fixed = dataColumn.isFixedWidth();

				tableColumn.setPreferredWidth(width);
				if (fixed) {
					tableColumn.setMinWidth(width);
					tableColumn.setMaxWidth(width);
				}
			}
		} finally {
			setAutoResizeMode(mode);
		}
	}

	/**
	 * Every column comparator sorts first by table entry type, so NODE rows precede ITEM rows in
	 * ascending order. It then sorts by the column's own key, here the name comparison of
	 * TreePath, and finally by full path as a tiebreaker for equal keys.
	 */
	private FileTableColumn createNameColumn() {
		return new FileTableColumn(FileTableColumn.Id.NAME, strRes.getString("ui.table.column.name"), false, 300, Comparator.comparing(FilesUiTableEntry::getTableEntryType).thenComparing(FilesUiTableEntry::getPath, TreePath::nameCompareTo).thenComparing(FilesUiTableEntry::getPath), new NameRenderer());
	}

	private FileTableColumn createDateColumn() {
		final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalTextPosition(SwingConstants.RIGHT);
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		// Entries without a last-modified time sort as Long.MAX_VALUE, which places them after
		// every dated entry of the same type in ascending order.
		return new FileTableColumn(FileTableColumn.Id.DATE, strRes.getString("ui.table.column.date"), false, 100, Comparator.comparing(FilesUiTableEntry::getTableEntryType).thenComparing(e -> e.getLastModified().orElse(Long.MAX_VALUE)).thenComparing(FilesUiTableEntry::getPath), new DateRenderer());
	}

	private FileTableColumn createTypeColumn() {
		// Missing type info sorts as the empty string, ahead of any non-empty type. The key is the
		// same text the TypeRenderer shows.
		return new FileTableColumn(FileTableColumn.Id.TYPE, strRes.getString("ui.table.column.type"), false, 100, Comparator.comparing(FilesUiTableEntry::getTableEntryType).thenComparing(entry -> entry.getTypeInfo() == null ? "" : entry.getTypeInfo().toText(strRes)).thenComparing(FilesUiTableEntry::getPath), new TypeRenderer(strRes));
	}

	private FileTableColumn createIconColumn() {
		// Rows of the same type are grouped by their image before falling back to path.
		return new FileTableColumn(FileTableColumn.Id.ICON, strRes.getString("ui.table.column.icon"), true, 50, Comparator.comparing(FilesUiTableEntry::getTableEntryType).thenComparing(FilesUiTableEntry::getImage).thenComparing(FilesUiTableEntry::getPath), new IconRenderer(uiImages));
	}

	private FileTableColumn createSizeColumn() {
		final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalTextPosition(SwingConstants.RIGHT);
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		// A missing size sorts as 0, together with empty files of the same entry type.
		return new FileTableColumn(FileTableColumn.Id.SIZE, strRes.getString("ui.table.column.size"), false, 100, Comparator.comparing(FilesUiTableEntry::getTableEntryType).thenComparing(e -> e.getSize().orElse(0)).thenComparing(FilesUiTableEntry::getPath), new SizeRenderer());
	}

	/**
	 * Draws only the entry's icon. An empty string is passed as the cell value, so the default
	 * renderer shows no text but still applies selection colors and focus border, and the entry's
	 * color then overrides the foreground.
	 */
	private static class IconRenderer extends DefaultTableCellRenderer {

		private final UiImages uiImages;

		IconRenderer(final UiImages uiImages) {
			this.uiImages = uiImages;
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean focus, final int row, final int vcolumn) {
			final FilesUiTableEntry entry = (FilesUiTableEntry) value;
			setIcon(uiImages.getIcon(entry.getImage()));

			final Component component = super.getTableCellRendererComponent(table, "", selected, focus, row, vcolumn);
			component.setForeground(entry.getForegroundColor(selected));
			return component;
		}
	}

	@SuppressWarnings("unused")
	private FileTableColumn createBadgesColumn() {
		// A null comparator makes FilesUiTableModelRowSorter report this column as not sortable.
		return new FileTableColumn(FileTableColumn.Id.BADGES, strRes.getString("ui.table.column.badges"), false, 100, null, new BadgesRenderer(strRes));
	}

	/**
	 * Non-static so it can resolve entry names through the table's strRes.
	 */
	private class NameRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean focus, final int row, final int vcolumn) {
			final FilesUiTableEntry entry = (FilesUiTableEntry) value;
			final String str = entry.getName().toText(strRes);

			final Component component = super.getTableCellRendererComponent(table, str, selected, focus, row, vcolumn);
			component.setForeground(entry.getForegroundColor(selected));
			return component;
		}
	}

	private static class DateRenderer extends DefaultTableCellRenderer {
		DateFormat formatter;

		DateRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean focus, final int row, final int vcolumn) {
			final FilesUiTableEntry entry = (FilesUiTableEntry) value;
			final OptionalLong ms = entry.getLastModified();
			// DateFormat.format treats the Long as epoch milliseconds; an absent time renders as
			// an empty cell.
			final String str = ms.isPresent() ? formatter.format(ms.getAsLong()) : "";

			final Component component = super.getTableCellRendererComponent(table, str, selected, focus, row, vcolumn);
			component.setForeground(entry.getForegroundColor(selected));
			return component;
		}
	}

	private static class TypeRenderer extends DefaultTableCellRenderer {
		private final StringResource strRes;

		TypeRenderer(final StringResource strRes) {
			this.strRes = strRes;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean focus, final int row, final int vcolumn) {
			final FilesUiTableEntry entry = (FilesUiTableEntry) value;
			final UiText info = entry.getTypeInfo();
			// Entries without type info show an empty cell.
			final String name = info == null ? "" : info.toText(strRes);

			final Component component = super.getTableCellRendererComponent(table, name, selected, focus, row, vcolumn);
			component.setForeground(entry.getForegroundColor(selected));
			return component;
		}
	}

	private static class SizeRenderer extends DefaultTableCellRenderer {

		private final DecimalFormat formatter;

		SizeRenderer() {
			setHorizontalAlignment(SwingConstants.RIGHT);

			// US symbols with the grouping separator set to a space give output such as "2 560"
			// for 2560, whatever the default locale is. The "###,###" pattern groups digits by
			// three.
			final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
			symbols.setGroupingSeparator(' ');
			final DecimalFormat formatter = new DecimalFormat("###,###", symbols);
			formatter.setDecimalFormatSymbols(symbols);
			this.formatter = formatter;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean focus, final int row, final int vcolumn) {
			final FilesUiTableEntry entry = (FilesUiTableEntry) value;

			// The anonymous visitor cannot assign a local variable, so an AtomicReference is used
			// as a mutable holder. It starts empty, so nodes, whose visit does nothing, show a
			// blank size.
			final AtomicReference<String> textRef = new AtomicReference<>("");
			entry.accept(new FilesUiTableEntryVisitor() {
				@Override
				public void visit(final FilesUiItem item) {
					final OptionalLong size = item.getSize();
					if (size.isPresent()) {
						final long bytes = size.getAsLong();
						// 0 bytes shows "0 KB". Anything up to 1024, including negative values,
						// shows "1 KB", so small files never read as zero. Larger sizes round
						// half-up to whole kilobytes: 1536 bytes is 1.5 and becomes "2 KB", while
						// 1535 becomes "1 KB".
						if (bytes == 0) {
							textRef.set("0 KB");
						} else if (bytes <= 1024) {
							textRef.set("1 KB");
						} else {
							final long kilobytes = LongMath.divide(bytes, 1024, RoundingMode.HALF_UP);
							final StringBuilder sb = new StringBuilder();
							sb.append(formatter.format(kilobytes));
							sb.append(" KB");

							textRef.set(sb.toString());
						}
					} else {
						textRef.set("");
					}
				}

				@Override
				public void visit(final FilesUiNode node) {
				}
			});
			final String text = textRef.get();

			final Component component = super.getTableCellRendererComponent(table, text, selected, focus, row, vcolumn);
			component.setForeground(entry.getForegroundColor(selected));

			return component;
		}
	}

	/**
	 * Renders badge icons in one shared panel that is recolored, given a new border and refilled
	 * on every call. It applies the table's selection colors and the UIManager focus borders
	 * itself.
	 */
	private static class BadgesRenderer implements TableCellRenderer {

		private final StringResource strRes;

		private final JPanel panel;

		BadgesRenderer(final StringResource strRes) {
			this.strRes = strRes;

			panel = new JPanel();
			panel.setOpaque(true);
			panel.setBorder(getNoFocusBorder());
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		}

		private Border getNoFocusBorder() {
			// Read from UIManager on each call, so the border follows the current look and feel.
			return (Border) UIManager.get("Table.cellNoFocusBorder");
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean focus, final int row, final int vcolumn) {
			final FilesUiTableEntry entry = (FilesUiTableEntry) value;

			if (selected) {
				panel.setForeground(table.getSelectionForeground());
				panel.setBackground(table.getSelectionBackground());
			} else {
				panel.setForeground(table.getForeground());
				panel.setBackground(table.getBackground());
			}

			panel.setFont(table.getFont());

			final Border border;
			if (focus) {
				if (selected) {
					border = (Border) UIManager.get("Table.focusSelectedCellHighlightBorder");
				} else {
					border = (Border) UIManager.get("Table.focusCellHighlightBorder");
				}
			} else {
				border = getNoFocusBorder();
			}
			panel.setBorder(border);
			// Old labels are removed first; without this, badges from earlier painted rows would
			// pile up in the shared panel.
			panel.removeAll();
			for (final FilesUiBadge badge : entry.getBadges()) {
				final JLabel label = new JLabel(badge.getIcon());
				label.setToolTipText(badge.getTooltip().toText(strRes));
				panel.add(label);
			}

			return panel;
		}
	}

	/**
	 * A double left click navigates from any column except the icon column, which belongs to the
	 * toggle handler.
	 */
	private static MouseListener newTableNavigationHandler(final FilesUiTableNavigationAction action) {
		return new FilesUiTableNavigationHandler(e -> (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2), id -> id != FileTableColumn.Id.ICON, action);
	}

	private static MouseListener newTableToggleHandler(final SelectionAction action) {
		// A single left click counts only in the icon column.
		return new FilesUiSelectionActionMouseAdapter(SwingUtilities::isLeftMouseButton, id -> id == FileTableColumn.Id.ICON, action, true);
	}

	private static MouseListener newTablePopupHandler(final SelectionAction action) {
		// The right button opens the context menu from any column.
		return new FilesUiSelectionActionMouseAdapter(SwingUtilities::isRightMouseButton, id -> true, action, false);
	}

	/**
	 * Looks up the entry under the pointer and asks the controller for its tooltip. The view row
	 * is converted to a model row because sorting reorders rows. Outside any row the last text
	 * stays.
	 */
	private static class ToolTipMouseMotionAdapter extends MouseMotionAdapter {

		private final StringResource strRes;
		private final ToolTipTextMethod toolTipTextMethod;

		ToolTipMouseMotionAdapter(final StringResource strRes, final ToolTipTextMethod toolTipTextMethod) {
			this.strRes = strRes;
			this.toolTipTextMethod = toolTipTextMethod;
		}

		@Override
		public void mouseMoved(final MouseEvent lmouseEvent) {
			final FilesUiTable table = (FilesUiTable) lmouseEvent.getSource();
			final Point point = lmouseEvent.getPoint();
			final int row = table.rowAtPoint(point);
			if (row > -1) {
				final FilesUiTableModel tableModel = table.getModel();
				final FilesUiTableEntry entry = tableModel.getEntryAt(table.convertRowIndexToModel(row));

				final String toolTipText = toolTipTextMethod.getToolTipText(entry).toText(strRes);
				// Setting the text only when it differs avoids resetting the tooltip on every
				// mouse move over the same row.
				if (!toolTipText.equals(table.getToolTipText())) {
					table.setToolTipText(toolTipText);
				}
			}
		}
	}

	/**
	 * Matches controller::getToolTipText, the source of each row's tooltip text.
	 */
	private interface ToolTipTextMethod {

		UiText getToolTipText(final FilesUiTableEntry entry);
	}
}
