package com.jalvelio.ui.tasks;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Builds the list that shows a task's log from a {@link Model}.
 */
public class TaskLogViewerBuilder {

    /**
     * The source of the entries: it puts its list model into the view.
     */
    public interface Model {
        void addView(JList<TaskLogModelEntry> logList);
    }

    private final Model model;

    public TaskLogViewerBuilder(Model model) {
        this.model = model;
    }

    public JComponent build() {
        JList<TaskLogModelEntry> logList = new JList<>();
        logList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        logList.setVisibleRowCount(8);
        model.addView(logList);
        return new JScrollPane(logList);
    }
}
