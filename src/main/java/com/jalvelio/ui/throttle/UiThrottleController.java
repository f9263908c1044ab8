/*
 * Backs a weekly throttle grid where each row is a day starting Monday, column c covers hour c-1,
 * and each cell holds a speed-limit id; the data loops skip column 0. createTableModel must run
 * first, because every other grid method sizes its arrays from the table model it builds. Cells
 * are filled from the model's loaded schedule and fall back to built-in defaults. save turns the
 * grid into time slots by scanning cells in day-then-hour order and cutting a slot wherever the
 * limit id changes, then hands the slots to the model to post.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.common.StringResource;
import com.jalvelio.shared.throttle.SpeedLimitId;
import com.jalvelio.shared.throttle.TimeSlot;
import com.jalvelio.ui.schedule.UiDayOfWeek;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;
import java.util.OptionalLong;

class UiThrottleController {
    private final StringResource strRes;

    private ThrottleMapTableModel tableModel;
    private UiThrottleModel model;
    private int selectedLimit = 0;

    /**
     * Start of the current run: the cell where a stretch of equal limit ids began, and that id.
     */
    private static class TableEntry {
        int row;
        int col;
        int limit;

        TableEntry(int row, int col, int limit) {
            this.row = row;
            this.col = col;
            this.limit = limit;
        }
    }

    UiThrottleController(StringResource strRes, UiThrottleModel model) {
        this.strRes = strRes;
        this.model = model;
    }

    ThrottleMapTableModel createTableModel() {
        // Assigned before createEntries runs, since it reads row and column counts from this table
        // model.
        tableModel = new ThrottleMapTableModel(strRes);
        tableModel.setEntries(createEntries());
        return tableModel;
    }

    void clearEntries() {
        // Every cell, column 0 included, gets limit id 1.
        Integer[][] cleared = new Integer[tableModel.getRowCount()][tableModel.getColumnCount()];
        for (Integer[] row : cleared) {
            Arrays.fill(row, Integer.valueOf(1));
        }
        tableModel.setEntries(cleared);
    }

    void resetDefaultEntries() {
        tableModel.setEntries(createDefaultEntries());
    }

    private boolean defaultsChanged(final Integer[][] defaults, final Integer[][] current) {
        // True when the grid differs from the defaults or any stored speed is limited. Only then
        // are slots built; otherwise save sends an empty slot list.
        return !Arrays.deepEquals(defaults, current) || !model.allSpeedsUnlimited();
    }

    void save() {
        final List<TimeSlot> timeSlots = new ArrayList<>();
        final Integer[][] defaults = createDefaultEntries();
        final Integer[][] entries = tableModel.getEntries();
        if (defaultsChanged(defaults, entries)) {
            TableEntry entry = null;
            // Row-major scan covers Monday hours 0 to 23, then Tuesday, and so on, so one run can
            // span midnight into the next day.
            for (int row = 0; row < entries.length; ++row) {
                for (int col = 1; col < entries[row].length; ++col) {
                    // Example: Monday columns 1..6 hold id 2 and column 7 holds id 1. At (0,7) a
                    // slot from Monday 00:00 to Monday 06:00 with id 2 is emitted, and a new run
                    // starts at (0,7).
                    entry = createTimeSlot(timeSlots, entries[row][col], entry, row, col);
                }
            }
            if (entry != null) {
                // The last open run is closed at row 0, column 1, so it ends at Monday 00:00 and
                // wraps around the week.
                addTimeSlot(timeSlots, entry, 0, 1);
            }
        }
        model.setTimeSlots(timeSlots);
        model.save();
    }

    void load() {
        model.load();
    }

    /**
     * A null entry starts a run here. A repeated id extends the run. A changed id emits a slot
     * that ends at this cell's hour and starts a new run at this cell.
     */
    private TableEntry createTimeSlot(final List<TimeSlot> timeSlots, final int currentLimit, TableEntry entry, int row, int col) {
        if (entry == null) {
            entry = new TableEntry(row, col, currentLimit);
        } else {
            if (currentLimit != entry.limit) {
                addTimeSlot(timeSlots, entry, row, col);
                entry = null;
                if (row != tableModel.getRowCount() && col != tableModel.getColumnCount()) {
                    entry = new TableEntry(row, col, currentLimit);
                }
            }
        }
        return entry;
    }

    private void addTimeSlot(List<TimeSlot> timeSlots, TableEntry p, int row, int column) {
        // Row indexes DayOfWeek.values(), so row 0 is Monday. Column c maps to hour c-1, so the
        // end time is the start of the first cell that differs.
        DayOfWeek startDay = DayOfWeek.values()[p.row];
        DayOfWeek endDay = DayOfWeek.values()[row];
        LocalTime startTime = LocalTime.of(p.col - 1, 0);
        LocalTime endTime = LocalTime.of(column - 1, 0);
        TimeSlot timeSlot = new TimeSlot(startDay, endDay, startTime, endTime, new SpeedLimitId(p.limit));
        timeSlots.add(timeSlot);
    }

    void setSelectedLimit(int selectedLimit) {
        this.selectedLimit = selectedLimit;
    }

    int getSelectedLimit() {
        return selectedLimit;
    }

    OptionalLong getSpeedLimit(SpeedLimitId limitId) {
        return model.getSpeedLimit(limitId);
    }

    UiThrottleProfileModel getProfileModel() {
        return model.getProfileModel();
    }

    private Integer[][] createEntries() {
        Integer[][] entries = createDefaultEntries();
        for (int row = 0; row < entries.length; ++row) {
            for (int col = 1; col < entries[row].length; ++col) {
                DayOfWeek dow = DayOfWeek.of(row + 1);
                // Needs the model loaded first; cells with no limit for that day and hour keep
                // their default value.
                OptionalInt limit = model.getSpeedLimitId(dow, LocalTime.of(col - 1, 0));
                if (limit.isPresent()) {
                    entries[row][col] = limit.getAsInt();
                }
            }
        }
        return entries;
    }

    private Integer[][] createDefaultEntries() {
        Integer[][] defaults = new Integer[tableModel.getRowCount()][tableModel.getColumnCount()];
        for (int row = 0; row < defaults.length; ++row) {
            for (int col = 1; col < defaults[row].length; ++col) {
                setDefaultValue(defaults, row, col);
            }
        }
        return defaults;
    }

    // Weekdays get limit 1 for columns 6..19 and limit 2 otherwise; weekend rows get limit 3.
    private void setDefaultValue(final Integer[][] cell, final int row, final int col) {
        int value = 3;
        if (row < 5) {
            value = col >= 6 && col <= 19 ? 1 : 2;
        }
        cell[row][col] = value;
    }

    String getSpeed(int row, int col) {
        // The cell holds a limit id. For example, a limit of 1500 bytes per second is shown as 2
        // plus the KB-per-second text, and an empty speed shows the unlimited text.
        final int id = (Integer) tableModel.getValueAt(row, col);
        final OptionalLong speed = getSpeedForLimitInKB(new SpeedLimitId(id));
        if (speed.isPresent()) {
            return String.format("%s %s", speed.getAsLong(), strRes.getString("ui.throttlemap.kb.per.second"));
        }
        return strRes.getString("ui.throttlemap.unlimited");
    }

    String getTimeString(int row, int col) {
        final String dayName = UiDayOfWeek.getDayOfWeekText(DayOfWeek.values()[row]).toText(strRes);
        // Column 5 gives hour 4, shown as the day name followed by 4h00 - 4h59.
        final int hour = col - 1;
        return String.format("%s %sh00 - %sh59", dayName, hour, hour);
    }

    private OptionalLong getSpeedForLimitInKB(SpeedLimitId id) {
        final OptionalLong speedLimit = model.getSpeedLimit(id);
        if (speedLimit.isPresent()) {
            return OptionalLong.of(roundUpToNextKb(speedLimit.getAsLong()));
        }
        return OptionalLong.empty();
    }

    private static long roundUpToNextKb(long bytesPerSecond) {
        // Ceiling division to KB: 1024 gives 1, 1025 gives 2, and 0 gives 0.
        return (bytesPerSecond + 1024 - 1) / 1024;
    }

    void setSpeedLimit(int id, long speedInKb) {
        // The value is in KB; the model converts it to bytes.
        model.setSpeedLimit(new SpeedLimitId(id), speedInKb);
    }
}
