package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

/**
 * The week as a grid: a row per day from Monday, column 0 the day's name and column c the hour
 * c-1; each hour cell holds the id of the speed limit that applies.
 */
class ThrottleMapTableModel extends AbstractTableModel {
    private static final int HOURS = 24;

    private final StringResource strRes;
    private Integer[][] entries = new Integer[DayOfWeek.values().length][HOURS + 1];

    ThrottleMapTableModel(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * A copy, so callers can compare it with other grids.
     */
    Integer[][] getEntries() {
        Integer[][] copy = new Integer[entries.length][];
        for (int row = 0; row < entries.length; ++row) {
            copy[row] = entries[row].clone();
        }
        return copy;
    }

    void setEntries(Integer[][] entries) {
        this.entries = entries;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return DayOfWeek.values().length;
    }

    @Override
    public int getColumnCount() {
        return HOURS + 1;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? strRes.getString("ui.throttlemap.day") : String.valueOf(column - 1);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? String.class : Integer.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return DayOfWeek.of(row + 1).getDisplayName(TextStyle.SHORT, Locale.getDefault());
        }
        return entries[row][column];
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        if (column > 0) {
            entries[row][column] = (Integer) value;
            fireTableCellUpdated(row, column);
        }
    }
}
