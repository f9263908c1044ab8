package com.jalvelio.ui.tt;

import java.util.Comparator;
import java.util.function.Function;

import javax.swing.SortOrder;
import javax.swing.table.TableCellRenderer;

/**
 * A column of the tree table: its id, header name, width, the entry order for each sort order and
 * its own cell renderer.
 */
public class TreeTableUiTableColumn {

  public static final String NAME_ID = "name";

  public static final String ICON_ID = "icon";

  private final String id;

  private final String name;

  private final boolean fixedWidth;

  private final int preferredWidth;

  private final Function<SortOrder, ? extends Comparator<?>> comparator;

  private final TableCellRenderer cellRenderer;

  /**
   * A fixed width column cannot be resized by the user. The renderer may be null, which leaves the
   * table's default renderer.
   */
  public <TE> TreeTableUiTableColumn(String id, String name, boolean fixedWidth, int preferredWidth,
      Function<SortOrder, Comparator<TE>> comparator, TableCellRenderer cellRenderer) {
    this.id = id;
    this.name = name;
    this.fixedWidth = fixedWidth;
    this.preferredWidth = preferredWidth;
    this.comparator = comparator;
    this.cellRenderer = cellRenderer;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isFixedWidth() {
    return fixedWidth;
  }

  public int getPreferredWidth() {
    return preferredWidth;
  }

  /**
   * The order of the column's entries when sorted by it in the given order.
   */
  @SuppressWarnings("unchecked")
  public <TE> Comparator<TE> getComparator(SortOrder sortOrder) {
    return (Comparator<TE>) comparator.apply(sortOrder);
  }

  public TableCellRenderer getCellRenderer() {
    return cellRenderer;
  }
}
