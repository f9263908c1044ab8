package com.jalvelio.ui.tt;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.model.UiStyles;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.util.Comparator;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The tree table table component is a table that provides a table view for a
 * {@link TreeTableUiTableModel}. To do its job, it needs a {@link TreeTableUiTableController}.
 *
 * @param <BaseEntry> the type of the entry
 * @param <TreeEntry> the type of the tree entry
 * @param <TableEntry> the type of the table entry
 */
public abstract class TreeTableUiTable<
    BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>,
    TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>,
    TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>
> extends JTable
    implements TreeTableUiTableMultiActionAdapter.Table<TableEntry>,
    TreeTableUiTableNavigationHandler.Table<TableEntry>,
    TreeTableUiTableNavigateToParentAction.Table<TreeEntry>,
    TreeTableUiToolTipMouseMotionAdapter.Table<TableEntry>,
    TreeTableUiSelectionActionMouseAdapter.Table<TableEntry> {

  private final StringResource strRes;

  private final UiImages uiImages;

  private final UiPreconditions uiPreconditions;

  private Mode mode;

  private final TreeTableUiTableColumn[] noneModeColumns;

  private TreeTableUiTableColumn[] compactModeColumns;

  private TreeTableUiTableColumn[] fullModeColumns;

  private enum Mode {
    NONE, COMPACT, FULL
  }

  /**
   * Compact and full columns start as the empty array and are built in init(). The create methods
   * can be overridden, and a subclass is not yet initialised while this constructor runs.
   */
  public TreeTableUiTable(StringResource strRes, UiStyles styles, UiImages uiImages, UiPreconditions uiPreconditions, TreeTableUiTableController<BaseEntry, TreeEntry, TableEntry> controller, TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model) {
    super(model);
    this.strRes = strRes;
    this.uiImages = uiImages;
    this.uiPreconditions = uiPreconditions;

    noneModeColumns = createNoneColumns();
    compactModeColumns = noneModeColumns;
    fullModeColumns = noneModeColumns;

    setAutoCreateColumnsFromModel(true);
    setShowGrid(false);
    setRowHeight(styles.getTableRowHeight());
    setToolTipText(strRes.getString("ui.tt.table.tooltip"));
    setIntercellSpacing(new Dimension(0, 0));

    // Our handlers go first; the default listeners are re-added after them
    MouseListener[] listeners = getMouseListeners();
    for (MouseListener listener : listeners) {
      removeMouseListener(listener);
    }

    // The three handlers work as follows. Navigation runs on a left double-click outside the icon
    // column. Toggle runs on a left press in the icon column and consumes the press. The popup
    // runs on a right press in any column.
    addMouseListener(newTableNavigationHandler(controller::navigateTo));
    addMouseListener(newTableToggleHandler((x, y, list) -> controller.toggle(list, TreeTableUiToggleMode.INCLUDE)));
    addMouseListener(newTablePopupHandler(controller::showTableContextMenu));
    addMouseMotionListener(new TreeTableUiToolTipMouseMotionAdapter<>(strRes, controller::getToolTipText));

    for (MouseListener listener : listeners) {
      addMouseListener(listener);
    }

    // Space toggles the whole selection with ALL. A left click on the icon column toggles with
    // INCLUDE.
    registerKeyboardAction(
        new TreeTableUiTableMultiActionAdapter<>(list -> controller.toggle(list, TreeTableUiToggleMode.ALL)),
        KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
        WHEN_FOCUSED
    );
    registerKeyboardAction(
        new TreeTableUiTableNavigateToParentAction<>(controller),
        KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
        WHEN_FOCUSED
    );
    // Enter navigates only when exactly one row is selected. With zero rows, or two or more, it
    // does nothing.
    registerKeyboardAction(
        new TreeTableUiTableMultiActionAdapter<>(list -> {
          if (list.size() == 1) {
            controller.navigateTo(list.get(0));
          }
        }),
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        WHEN_FOCUSED
    );

    setRowSorter(new TreeTableUiTableModelRowSorter<>(getModel()));
    TableCellRenderer renderer = getTableHeader().getDefaultRenderer();
    if (renderer instanceof JLabel) {
      ((JLabel) renderer).setHorizontalAlignment(SwingConstants.CENTER);
    }
    setToolTipText(strRes.getString("ui.tt.table.tooltip"));
  }

  /**
   * Must be called by the subclass after construction. Until then, or until one of the
   * set*DataModel calls, mode is null.
   */
  protected void init() {
    compactModeColumns = createCompactColumns();
    fullModeColumns = createFullColumns();

    TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = getModel();
    model.setColumns(fullModeColumns);
    fitColumns(model);
    mode = Mode.FULL;
  }

  /**
   * Return the table model.
   *
   * @return the table model
   */
  @Override
  @SuppressWarnings("unchecked")
  public TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> getModel() {
    return (TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry>) super.getModel();
  }

  private TreeTableUiTableColumn[] createNoneColumns() {
    return new TreeTableUiTableColumn[0];
  }

  /**
   * Create the compact mode columns.
   *
   * @return the compact mode columns.
   */
  protected TreeTableUiTableColumn[] createCompactColumns() {
    return new TreeTableUiTableColumn[]{
        createIconColumn(),
        createNameColumn()
    };
  }

  /**
   * Create the full mode columns.
   *
   * @return the full mode columns.
   */
  protected TreeTableUiTableColumn[] createFullColumns() {
    return createCompactColumns();
  }

  /**
   * Gets the cell renderer for the cell at the specified position. If the
   * {@link TreeTableUiTableColumn} of the cell has its own renderer, it is returned.
   * Otherwise the renderer of the table is returned.
   *
   * @param row the row of the cell
   * @param column the column of the cell
   * @return the cell renderer for the cell at the specified position
   * @see JTable#getCellRenderer(int, int)
   */
  @Override
  public TableCellRenderer getCellRenderer(final int row, final int column) {
    final TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = getModel();
    final TreeTableUiTableColumn tableColumn = model.getColumn(convertColumnIndexToModel(column));
    final TableCellRenderer cellRenderer = tableColumn.getCellRenderer();
    if (cellRenderer != null) {
      return cellRenderer;
    }
    return super.getCellRenderer(row, column);
  }

  /**
   * Set the table model data for none state.
   */
  public void setEmptyDataModel() {
    TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = getModel();
    model.setColumns(noneModeColumns);
    // The none mode shows no entry, so the model holds null.
    model.setEntry(null);
    fitColumns(model);
    mode = Mode.NONE;
  }

  /**
   * Set the table model data for compact mode.
   * @param entry the tree entry to show.
   */
  public void setCompactDataModel(TreeEntry entry) {
    TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = getModel();
    model.setColumns(compactModeColumns);
    model.setEntry(entry);
    fitColumns(model);
    mode = Mode.COMPACT;
  }

  /**
   * Set the table model data for full mode.
   * @param entry the tree entry to show
   */
  public void setFullDataModel(TreeEntry entry) {
    TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = getModel();
    model.setColumns(fullModeColumns);
    model.setEntry(entry);
    fitColumns(model);
    mode = Mode.FULL;
  }

  /**
   * Auto-resize is turned off while widths are set, so the table does not spread each change
   * across the other columns. The finally block restores the previous mode even if a column lookup
   * throws.
   */
  private void fitColumns(TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> dataModel) {
    int autoResize = getAutoResizeMode();
    try {
      setAutoResizeMode(AUTO_RESIZE_OFF);
      TableColumnModel columnModel = getColumnModel();
      for (int i = 0; i < columnModel.getColumnCount(); i++) {
        TableColumn tableColumn = columnModel.getColumn(i);
        TreeTableUiTableColumn dataColumn = dataModel.getColumn(convertColumnIndexToModel(i));
        int width = dataColumn.getPreferredWidth();
        boolean fixed = dataColumn.isFixedWidth();
        tableColumn.setPreferredWidth(width);
        // A fixed column has min, max and preferred width all equal, so the user cannot resize it.
        // A non-fixed column only gets a preferred width.
        if (fixed) {
          tableColumn.setMinWidth(width);
          tableColumn.setMaxWidth(width);
        }
      }
    } finally {
      setAutoResizeMode(autoResize);
    }
  }

  /**
   * Create a deletion sort.
   * @param sortOrder the sort order
   * @return the deletion sort
   */
  private Function<TableEntry, Integer> createDeletionSort(SortOrder sortOrder) {
    // A live entry always maps to 0. A deleted entry maps to 1 for ASCENDING or UNSORTED, so it
    // sorts after the live ones. It maps to -1 for DESCENDING, so if the order is reversed it
    // still ends up after the live entries.
    return t -> t.isDeleted()
        ? sortOrder == SortOrder.DESCENDING ? -1 : 1
        : 0;
  }

  /**
   * Creates the name column.
   * @return the constructed column
   */
  protected TreeTableUiTableColumn createNameColumn() {
    // Not fixed, 300 wide. Ties are broken by deletion, then entry type, then name, then the full
    // path. Two different paths therefore never compare equal.
    return new TreeTableUiTableColumn(
        TreeTableUiTableColumn.NAME_ID,
        strRes.getString("ui.table.column.name"),
        false,
        300,
        sortOrder -> Comparator.
            comparing(createDeletionSort(sortOrder)).
            thenComparing(TableEntry::getTableEntryType).
            thenComparing(TableEntry::getPath, TreePath::nameCompareTo).
            thenComparing(TableEntry::getPath),
        new TreeTableUiTableColumnNameRenderer<>(strRes)
    );
  }

  /**
   * Creates the icon column.
   * @return the constructed column
   */
  protected TreeTableUiTableColumn createIconColumn() {
    // Fixed at 50 wide. Entries sort by deletion, type and image, with the path as the final
    // tie-breaker.
    return new TreeTableUiTableColumn(
        TreeTableUiTableColumn.ICON_ID,
        strRes.getString("ui.table.column.icon"),
        true,
        50,
        sortOrder -> Comparator.
            comparing(createDeletionSort(sortOrder)).
            thenComparing(TableEntry::getTableEntryType).
            thenComparing(TableEntry::getImage).
            thenComparing(TableEntry::getPath),
        new TreeTableUiTableColumnIconRenderer<>(uiImages)
    );
  }

  /**
   * Recreate the columns.
   */
  protected void recreateColumns() {
    // Must run on the UI thread. Only the full columns are rebuilt, and the model changes only
    // when full mode is showing. In any other mode the new columns take effect on the next
    // setFullDataModel call.
    uiPreconditions.checkUiThread();
    fullModeColumns = this.createFullColumns();

    if (mode == Mode.FULL) {
      TreeTableUiTableModel<BaseEntry, TreeEntry, TableEntry> model = getModel();
      model.setColumns(fullModeColumns);
      fitColumns(model);
    }
  }

  private MouseListener newTableNavigationHandler(TreeTableUiTableNavigationAction<TableEntry> action) {
    return new TreeTableUiTableNavigationHandler<>(
        e -> SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2,
        column -> !column.getId().equals(TreeTableUiTableColumn.ICON_ID),
        action
    );
  }

  private MouseListener newTableToggleHandler(TreeTableUiSelectionAction<TableEntry> action) {
    return new TreeTableUiSelectionActionMouseAdapter<>(
        SwingUtilities::isLeftMouseButton,
        column -> column.getId().equals(TreeTableUiTableColumn.ICON_ID),
        action,
        true
    );
  }

  private MouseListener newTablePopupHandler(TreeTableUiSelectionAction<TableEntry> action) {
    return new TreeTableUiSelectionActionMouseAdapter<>(
        SwingUtilities::isRightMouseButton,
        id -> true,
        action,
        false
    );
  }
}
