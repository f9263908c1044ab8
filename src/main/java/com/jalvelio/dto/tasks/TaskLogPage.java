/*
 * One page of a task log: the entries plus the indexes of the first and last entry in the full
 * log.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class TaskLogPage {
    /**
     * The indexes are set apart from entries; nothing here checks that they agree with
     * entries.size().
     */
    private int firstEntryIndex;
    private int lastEntryIndex;
    /**
     * Starts empty with no setter; filled through getEntries.
     */
    private List<TaskLogEntry> entries = new ArrayList<>();

    public int getFirstEntryIndex() {
        return firstEntryIndex;
    }

    public void setFirstEntryIndex(int firstEntryIndex) {
        this.firstEntryIndex = firstEntryIndex;
    }

    public int getLastEntryIndex() {
        return lastEntryIndex;
    }

    public void setLastEntryIndex(int lastEntryIndex) {
        this.lastEntryIndex = lastEntryIndex;
    }

    public List<TaskLogEntry> getEntries() {
        return entries;
    }
}
