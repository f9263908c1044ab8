/*
 * Adapts a tree of SqlUiTreeEntry objects, rooted at a SqlUiServer, to Swing's TreeModel. When a
 * server is given, the constructor registers a TreeCallback with it. The callback turns each entry
 * notification into a TreeModelEvent that carries the entry's full path and passes it to every
 * registered listener. Child queries read each entry's getChildren list directly, so indices in
 * those events must match that list. Path edits from the view are ignored.
 */
package com.jalvelio.ui.sql;

import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class SqlUiTreeModel implements TreeModel {
	private final SqlUiServer server;
	private final List<TreeModelListener> listenerList;
	private final TreeCallback callback;

	SqlUiTreeModel(SqlUiServer server) {
		listenerList = Lists.newArrayListWithExpectedSize(1);
		callback = new TreeCallback();
		this.server = server;
		// With a null server no callback is attached and getRoot returns null, giving an empty
		// tree; SqlUiView uses this as a placeholder while nothing is loaded.
		if(this.server != null) {
			this.server.treeAttach(null, callback);
		}
	}

	/**
	 * Each notification becomes a TreeModelEvent whose path runs from the topmost ancestor down to
	 * the entry; insert and remove events also carry the single child and its index.
	 */
	private class TreeCallback implements SqlUiTreeCallback {
		@Override
		public void onStateChanged(SqlUiTreeEntry entry) {
			TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
			for (TreeModelListener listener : listenerList) {
				listener.treeNodesChanged(event);
			}
		}

		@Override
		public void onChildInserted(SqlUiTreeEntry entry, int idx, SqlUiTreeEntry child) {
			TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry), new int[] {idx}, new Object[] {child});
			for (TreeModelListener listener : listenerList) {
				listener.treeNodesInserted(event);
			}
		}

		@Override
		public void onChildRemoved(SqlUiTreeEntry entry, int idx, SqlUiTreeEntry child) {
			TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry), new int[] {idx}, new Object[] {child});
			for (TreeModelListener listener : listenerList) {
				listener.treeNodesRemoved(event);
			}
		}

		@Override
		public void onStructureChanged(SqlUiTreeEntry entry) {
			TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
			for (TreeModelListener listener : listenerList) {
				listener.treeStructureChanged(event);
			}
		}
	}

	/**
	 * Counts the entry itself plus every ancestor reached through getParent: a database under an
	 * instance under a server gives 3.
	 */
	private int getEntryPathLength(SqlUiTreeEntry entry) {
		int l = 1;
		while(true) {
			entry = entry.getParent();
			if(entry == null) {
				break;
			}
			++l;
		}
		return l;
	}

	private TreePath getEntryPath(SqlUiTreeEntry entry) {
		int l = getEntryPathLength(entry);
		Object[] ret = new Object[l];
		// Fills the array from the end, so the entry lands last and the topmost ancestor first:
		// for length 3, ret[2] is the database, ret[1] the instance and ret[0] the server.
		for(int i = l - 1; i >= 0; --i) {
			ret[i] = entry;
			entry = entry.getParent();
		}
		return new TreePath(ret);
	}

	@Override
	public Object getRoot() {
		return server;
	}

	@Override
	public Object getChild(Object parent, int index) {
		SqlUiTreeEntry prnEntry = (SqlUiTreeEntry) parent;
		return prnEntry.getChildren().get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		SqlUiTreeEntry prnEntry = (SqlUiTreeEntry) parent;
		return prnEntry.getChildren().size();
	}

	@Override
	public boolean isLeaf(Object node) {
		SqlUiTreeEntry entry = (SqlUiTreeEntry) node;
		return entry.isLeaf();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// we don't care
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		SqlUiTreeEntry prnEntry = (SqlUiTreeEntry) parent;
		// Gives -1 when the child is not in the parent's list, as TreeModel expects for unknown
		// nodes.
		return prnEntry.getChildren().indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(l);
	}
}
