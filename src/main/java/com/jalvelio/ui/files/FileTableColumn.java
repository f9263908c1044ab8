/*
 * Describes one file table column: which column it is, its header name, whether its width is fixed
 * and its preferred width, and the comparator and renderer used for it. All fields are final, set
 * once in the constructor and only read through getters.
 */
package com.jalvelio.ui.files;

import java.util.Comparator;

import javax.swing.table.TableCellRenderer;

class FileTableColumn {

  enum Id {

    ICON,
    NAME,
    DATE,
    TYPE,
    SIZE,
    BADGES
  }

  private final Id id;

  private final String name;

  private final boolean fixedWidth;

  private final int preferredWidth;

  /**
   * Wildcard-typed so that columns with different value types share one class; a caller has to
   * cast it to match the column's values before comparing.
   */
  private final Comparator<?> comparator;

  private final TableCellRenderer cellRenderer;

  FileTableColumn(
      Id id,
      String name,
      boolean fixedWidth,
      int preferredWidth,
      Comparator<?> comparator,
      TableCellRenderer cellRenderer) {
    this.id = id;
    this.name = name;
    this.fixedWidth = fixedWidth;
    this.preferredWidth = preferredWidth;
    this.comparator = comparator;
    this.cellRenderer = cellRenderer;
  }

  Id getId() {
    return id;
  }

  String getName() {
    return name;
  }

  boolean isFixedWidth() {
    return fixedWidth;
  }

  int getPreferredWidth() {
    return preferredWidth;
  }

  Comparator<?> getComparator() {
    return comparator;
  }

  TableCellRenderer getCellRenderer() {
    return cellRenderer;
  }

}
