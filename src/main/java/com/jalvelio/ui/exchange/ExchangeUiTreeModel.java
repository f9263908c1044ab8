/*
 * Adapts the Exchange entry tree to Swing's TreeModel: the server is the root, and every node is
 * cast to ExchangeUiTreeEntry to answer child, count, index and leaf queries. The constructor
 * attaches the root with a TreeCallback, through which entries report changes. The callback turns
 * each report into a TreeModelEvent carrying the path from the root down to the entry and sends it
 * to every registered listener. A null server gives an empty tree whose root is null.
 */
package com.jalvelio.ui.exchange;

import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ExchangeUiTreeModel implements TreeModel {
    private final ExchangeUiServer server;
    /**
     * Listeners are notified in the order they were added; a listener added twice is notified
     * twice, and remove drops only its first occurrence.
     */
    private final List<TreeModelListener> listenerList = Lists.newArrayListWithExpectedSize(1);
    private final TreeCallback callback = new TreeCallback();

    ExchangeUiTreeModel(ExchangeUiServer server) {
        this.server = server;
        if (this.server != null) {
            this.server.treeAttach(null, callback);
        }
    }

    /**
     * Counts the entry plus all its ancestors: a database under the root server gives 2, and the
     * server alone gives 1.
     */
    private int getEntryPathLength(ExchangeUiTreeEntry entry) {
        int depth = 1;
        while (true) {
            entry = entry.getParent();
            if (entry == null) {
                break;
            }
            ++depth;
        }
        return depth;
    }

    private TreePath getEntryPath(ExchangeUiTreeEntry entry) {
        int depth = getEntryPathLength(entry);
        Object[] path = new Object[depth];
        // Fills the array from the end, because walking up through parents yields the entry first
        // and the root last.
        for (int i = depth - 1; i >= 0; --i) {
            path[i] = entry;
            entry = entry.getParent();
        }
        return new TreePath(path);
    }

    @Override
    public Object getRoot() {
        return server;
    }

    @Override
    public Object getChild(Object parent, int index) {
        ExchangeUiTreeEntry entry = (ExchangeUiTreeEntry) parent;
        return entry.getChildren().get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        ExchangeUiTreeEntry entry = (ExchangeUiTreeEntry) parent;
        return entry.getChildren().size();
    }

    @Override
    public boolean isLeaf(Object node) {
        ExchangeUiTreeEntry entry = (ExchangeUiTreeEntry) node;
        return entry.isLeaf();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        ExchangeUiTreeEntry entry = (ExchangeUiTreeEntry) parent;
        return entry.getChildren().indexOf(child);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(l);
    }

    private class TreeCallback implements ExchangeUiTreeCallback {

        @Override
        public void onStateChanged(ExchangeUiTreeEntry entry) {
            // The event's source is this callback instance, not the model, because this refers to
            // the inner class.
            TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
            for (TreeModelListener listener : listenerList) {
                listener.treeNodesChanged(event);
            }
        }

        @Override
        public void onChildInserted(ExchangeUiTreeEntry entry, int index, ExchangeUiTreeEntry child) {
            // Index and child are sent as one-element arrays, the form TreeModelEvent uses for
            // inserts and removals.
            TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry), new int[] { index }, new Object[] { child });
            for (TreeModelListener listener : listenerList) {
                listener.treeNodesInserted(event);
            }
        }

        @Override
        public void onChildRemoved(ExchangeUiTreeEntry entry, int index, ExchangeUiTreeEntry child) {
            TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry), new int[] { index }, new Object[] { child });
            for (TreeModelListener listener : listenerList) {
                listener.treeNodesRemoved(event);
            }
        }

        @Override
        public void onStructureChanged(ExchangeUiTreeEntry entry) {
            TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
            for (TreeModelListener listener : listenerList) {
                listener.treeStructureChanged(event);
            }
        }
    }
}
