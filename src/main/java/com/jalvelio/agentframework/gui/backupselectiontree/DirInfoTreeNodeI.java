package com.jalvelio.agentframework.gui.backupselectiontree;

import com.jalvelio.agentframework.selection.DirInfoI;
import com.jalvelio.agentframework.selection.SelectionNode;

import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Directory Information Tree Node Interface. <br>
 */
public interface DirInfoTreeNodeI extends DirInfoI, TreeNode {

  /**
   * get Parent Tree Node. <br>
   * 
   * @return <code>DirInfoTreeNodeI</code>
   */
  public DirInfoTreeNodeI getParent();

  /**
   * Get Parent Selection Tree Node. <br>
   * 
   * @return <code>SelectionNode</code>
   */
  public SelectionNode getParentSelectionNode();

  /**
   * Get Peer (sibling) node. <br>
   * 
   * @return <code>DirInfoTreeNodeI</code>
   */
  public DirInfoTreeNodeI getPeer();

  /**
   * Update node array. <br>
   * 
   * @param names <code>List<String></code>
   */
  public void updateChildArray(final List<String> names);

  /**
   * Update tree vector. <br>
   * 
   * @param names <code>List<String></code>
   */
  @Deprecated
  public void updateVector(final List<String> names);

  /**
   * Create new tree node. <br>
   * 
   * @param name <code>String</code>
   * @return <code>DirInfoTreeNodeI</code>
   */
  public DirInfoTreeNodeI newNode(final String name);

  /**
   * Populate Tree node with details. <br>
   * 
   * @param sorter <code>TableSorterI</code>
   * @param tree <code>boolean</code>
   * @return <code>List<String></code>
   */
  public List<String> populateDetailTable(final TableSorterI sorter, final boolean tree);
}
