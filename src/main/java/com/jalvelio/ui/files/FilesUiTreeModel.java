/*
 * Adapts a FilesUiContainer hierarchy to Swing's TreeModel. The container is the root, and child
 * queries are answered from each entry's tree children. The constructor attaches an inner callback
 * to the root with a null parent. Through it, entries report state, insertion, removal and
 * structure changes. Each report becomes a TreeModelEvent whose path is rebuilt by walking parent
 * links up to the root, and is sent to every registered listener. Edits through
 * valueForPathChanged are ignored.
 */
package com.jalvelio.ui.files;

import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class FilesUiTreeModel implements TreeModel {

  private final FilesUiContainer container;
  /**
   * Listeners are notified in registration order; a listener added twice receives each event
   * twice, and remove drops only its first copy.
   */
  private final List<TreeModelListener> listenerList = Lists.newArrayListWithExpectedSize(1);
  private final TreeCallback callback = new TreeCallback();
  
  FilesUiTreeModel(FilesUiContainer container) {
    this.container = container;
    
    // A null container gives an empty model: nothing is attached and getRoot returns null.
    if (this.container != null) {
      this.container.treeAttach(null, callback);
    }
  }

  @Override
  public FilesUiContainer getRoot() {
    return container;
  }

  @Override
  public boolean isLeaf(Object node) {
    FilesUiTreeEntry entry = (FilesUiTreeEntry) node;
    
    return entry.isLeaf();
  }

  /**
   * Counts the entry plus each ancestor up to the one whose parent is null; a root gives 1, a
   * grandchild of the root gives 3.
   */
  private int getEntryPathLength(FilesUiTreeEntry entry) {
    int length = 1;
    
    for (;;) {
      entry = entry.getParent();
      
      if (entry == null) {
        break;
      }
      
      ++length;
    }
    
    return length;
  }
  
  /**
   * Fills the array from the end, so the root lands at index 0 and the entry at the last index, as
   * Swing's TreePath expects; for root > folder > file the result is [root, folder, file].
   */
  TreePath getEntryPath(FilesUiTreeEntry entry) {
    int length = getEntryPathLength(entry);
    
    Object[] path = new Object[length];
    
    for (int i = length - 1; i >= 0; --i) {
      path[i] = entry;

      entry = entry.getParent();
    }
    
    return new TreePath(path);
  }

  @Override
  public Object getChild(Object parent, int index) {
    FilesUiTreeEntry entry = (FilesUiTreeEntry) parent;

    return entry.getTreeChildren().get(index);
  }

  @Override
  public int getChildCount(Object parent) {
    FilesUiTreeEntry entry = (FilesUiTreeEntry) parent;
    
    return entry.getTreeChildren().size();
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    FilesUiTreeEntry entry = (FilesUiTreeEntry) parent;
    
    // indexOf returns -1 when the child is not among the parent's tree children.
    return entry.getTreeChildren().indexOf(child);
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
  
  private class TreeCallback implements FilesUiTreeCallback {

    @Override
    public void onStateChanged(FilesUiEntry entry) {
      FilesUiTreeEntry target;

      // A tree entry is reported as changed itself; any other entry is reported through its
      // parent, and one without a parent produces no event.
      if (entry instanceof FilesUiTreeEntry) {
        target = (FilesUiTreeEntry) entry;
        
      } else {
        target = entry.getParent();

        if (target == null) {
          return;
        }
      }

      TreeModelEvent event = new TreeModelEvent(this, getEntryPath(target));

      for (TreeModelListener listener : listenerList) {
        listener.treeNodesChanged(event);
      }
    }

    @Override
    public void onChildInserted(FilesUiTreeEntry entry, int index, FilesUiTreeEntry treeEntry) {
      // The index is the child's position among the parent's tree children, sent as one-element
      // index and child arrays.
      TreeModelEvent event =
          new TreeModelEvent(this, getEntryPath(entry), new int[]{index}, new Object[]{treeEntry});
      
      for (TreeModelListener listener : listenerList) {
        listener.treeNodesInserted(event);
      }
    }

    @Override
    public void onChildRemoved(FilesUiTreeEntry entry, int index, FilesUiEntry child) {
      TreeModelEvent event =
          new TreeModelEvent(this, getEntryPath(entry), new int[]{index}, new Object[]{child});
      
      for (TreeModelListener listener : listenerList) {
        listener.treeNodesRemoved(event);
      }
    }
    
    @Override
    public void onStructureChanged(FilesUiTreeEntry entry) {
      // Tells listeners that the whole subtree under the entry may differ, not just one child.
      TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));

      for (TreeModelListener listener : listenerList) {
        listener.treeStructureChanged(event);
      }
    }
    
  }
  
}
