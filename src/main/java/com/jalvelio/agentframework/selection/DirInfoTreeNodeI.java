/*
 * Joins the directory-info contract with Swing's TreeNode, narrowing getParent to this type.
 */
package com.jalvelio.agentframework.selection;

import javax.swing.tree.TreeNode;

public interface DirInfoTreeNodeI extends DirInfoI, TreeNode {

	public DirInfoTreeNodeI getParent();

}
