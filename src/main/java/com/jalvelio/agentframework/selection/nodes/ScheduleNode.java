package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.invoke.constructs.Operation;

import java.util.Collections;
import java.util.List;

/**
 * Holds a backup set's schedule in its selection tree (under the root). It has no children and
 * takes no part in the selection.
 */
public class ScheduleNode extends AbstractSelectionNode {
    private final Schedule schedule;

    public ScheduleNode(SelectionNode parent, Schedule schedule) {
        super(parent, "<SCHEDULE>", NodeFlag.SCHEDULE, NodeFlag.NOT_EXPANDABLE);
        this.schedule = schedule;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public boolean allowDisplay() {
        return false;
    }

    /** A schedule node has no children, so none is created. */
    @Override
    public SelectionNode createChild(String name) {
        return null;
    }

    @Override
    public SelectionNode createChild(String name, Object dataObject) {
        return null;
    }

    @Override
    public void scanAllChildren(Operation<SelectionNode> operation) {
        // no children to visit
    }

    @Override
    public Iterable<SelectionNode> scanAllChildren(FileScanListener listener, boolean addAsChildren) {
        return Collections.emptyList();
    }

    @Override
    public List<SelectionNode> scanSelectedChildren(FileScanListener listener) {
        return Collections.emptyList();
    }

    /** Kept for as long as its root keeps it. */
    @Override
    public boolean cleanup() {
        return false;
    }
}
