package com.jalvelio.ui.log;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * The lines of a log for a list. Lines are added in bulk with addFast, which tells no listener,
 * and shown with one updateAll afterwards.
 */
class LogListModel extends AbstractListModel<String> {

    private final List<String> lines = new ArrayList<>();

    @Override
    public int getSize() {
        return lines.size();
    }

    @Override
    public String getElementAt(int index) {
        return lines.get(index);
    }

    void addFast(String line) {
        lines.add(line);
    }

    void updateAll() {
        if (!lines.isEmpty()) {
            fireIntervalAdded(this, 0, lines.size() - 1);
        }
    }

    void removeAllElements() {
        int size = lines.size();
        lines.clear();
        if (size > 0) {
            fireIntervalRemoved(this, 0, size - 1);
        }
    }
}
