package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.selection.filters.FilterSetI;

import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * A directory entry in a selection tree, flagged as drive or virtual, with its own filters and
 * exclusion state.
 */
public interface DirInfoI {

	/**
	 * @return true if this dir info represents a drive
	 */
	public boolean isDrive();

	/**
	 * @param isDrive
	 *            defines if this dir info represents a drive
	 */
	public void setDrive(boolean isDrive);

	/**
	 * Typed as TreeNode here; DirInfoTreeNodeI narrows the return type.
	 */
	public TreeNode getParent();

	public boolean equals(Object obj);

	public String getDirAbsolutePath();

	public int compareTo(Object obj);

	public int hashCode();

	/**
	 * Children are DirInfoTreeNodeI, so callers can walk the tree without casts.
	 */
	public Enumeration<DirInfoTreeNodeI> children();

	/**
	 * @return true if this is a virtual node
	 */
	boolean isVirtual();

	/**
	 * Defines whether this dirinfo object represents a virtual folder or not.
	 * A virtual folder is a folder that does not exist in the file system, but
	 * is displayed and backed up as if it existed.
	 * 
	 * @param virtual
	 */
	void setVirtual(boolean virtual);

	FilterSetI getFilters();

	boolean isExcluded();

	boolean isExcluded(boolean excluded);

	void setExcluded(boolean excluded);

	public String toString();
	
	public String getName();
}
