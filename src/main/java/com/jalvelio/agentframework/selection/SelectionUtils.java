/*
 * Static helpers for a selection tree that may be shown through Swing tree models. getSelectable,
 * getSelection and setSelection unwrap tree paths, tree nodes and BackupTreeNodes down to the
 * Selectable they carry. findSelectionNode walks a SelectionNode tree matching one path element
 * per level, entering through the computer node when given the root. When asked to build, it
 * creates the missing tail with buildNewNode or buildNewFileSystemNode. These give each new node a
 * flag set inherited from its branch and rated by a SelectionRuleBook made from the branch's
 * rules, unless isVirtual reports the branch as virtual.
 */
package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.selection.nodes.ComputerNode;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;
import com.jalvelio.agentframework.selection.nodes.NodeFactory;
import com.jalvelio.agentframework.selection.nodes.RootNode;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(SelectionUtils.class);

	private static Object getParent(final Object node) {
		if (node == null) {
			return null;
		}
		if (node instanceof TreeNode) {
			final TreeNode result = ((TreeNode)node).getParent();
			// A parent that has no parent of its own is the tree root, and it is reported as null
			// so callers never climb onto it.
			if (result == null || result.getParent() == null) {//do not return root node
				return null;
			}
			return result;
		}
		if (node instanceof BackupTreeNode) {
			return ((BackupTreeNode)node).getParent();
		}
		if (node instanceof SelectionNode) {
			return ((SelectionNode)node).getParent();
		}
		if (node instanceof File) {
			return ((File)node).getParentFile();
		}
		return null;
	}
	
	private static Object[] getChildren(final Object node) {
		if (node == null) {
			return new Object[0];
		}
		if (node instanceof TreeNode) {
			final TreeNode tnode = (TreeNode)node;
			int count = tnode.getChildCount();
			if (count == 0) {
				return new Object[0];
			}
			final List<Object> result = new ArrayList<>(count);
			// The count is read once; if the tree shrinks during the loop, the error is logged and
			// the children collected so far are returned.
			try {
				for (int i = 0; i < count; i ++) {
					result.add(tnode.getChildAt(i));
				}
			} catch (IndexOutOfBoundsException e) {
				LOGGER.error(e.getMessage(), e);
				// but proceed
			}
			return result.toArray();
		} 
		if (node instanceof BackupTreeNode) {
			final List<SelectionNode> children = ((BackupTreeNode)node).getChildrenList();
			return children != null ? children.toArray() : new Object[0];
		} 
		if (node instanceof SelectionNode) {
			final List<SelectionNode> result = ((SelectionNode)node).getChildrenList();
			return result != null ? result.toArray() : new Object[0];
		} 
		if (node instanceof File) {
			// File.listFiles returns null, not an empty array, when the path is not a readable
			// directory.
			return ((File)node).listFiles();
		}
		return new Object[0];
	}

	/**
	 * Unwraps recursively: a TreePath yields its last component, a DefaultMutableTreeNode its user
	 * object, a BackupTreeNode its object, until a Selectable is reached. Null or any other type
	 * throws.
	 */
	public static Selectable getSelectable(final Object item) {
		if (item == null) {
			throw new IllegalArgumentException("Item argument is required");
		} else if (item instanceof Selectable) {
			return (Selectable)item;
		} else if (item instanceof TreePath) {
			return getSelectable(((TreePath)item).getLastPathComponent());
		} else if (item instanceof DefaultMutableTreeNode) {
			return getSelectable(((DefaultMutableTreeNode)item).getUserObject());
		} else if (item instanceof BackupTreeNode) {
			return getSelectable(((BackupTreeNode)item).getObject());
		} else {
			throw new IllegalArgumentException("Could not get selection on item of type " + item.getClass().getName());
		}
	}
	
	/**
	 * Unlike getSelectable, a null item gives null here, and a Selection passed in is returned as
	 * is.
	 */
	public static Selection getSelection(final Object item) {
		if (item == null) {
			return null;
		}
		if (item instanceof Selection) {
			return (Selection)item;
		}
		final Selectable selectable = getSelectable(item);
		return selectable != null ? selectable.getSelection() : null;
	}

	public static void setSelection(final Object item, final Selection selection) {
		if (item == null) {
			throw new IllegalArgumentException("Could not set selection on NULL item");
		}
		final Selectable selectable = getSelectable(item);
		if (selectable != null) {
			selectable.setSelection(selection);
		}
	}

	/**
	 * Only the root itself and its direct children are checked; the first ComputerNode child found
	 * is returned.
	 */
	public static ComputerNode getComputerNode(final SelectionNode root) throws Exception {
		if (root == null) {
			throw new IllegalArgumentException("root must be specified");
		}
		if (root instanceof ComputerNode) {
			return (ComputerNode)root;
		}
		for (SelectionNode child : root.getChildren()) {
			if (child instanceof ComputerNode) {
				return (ComputerNode)child;
			}
		}
		throw new IllegalStateException("Computer node not found");
	}
	
	/**
	 * Climbs toward the root through FILE and FOLDER nodes only. Example: a file under a folder
	 * marked virtual gives true, while a chain reaching a computer node with no virtual folder on
	 * the way gives false.
	 */
	public static boolean isVirtual(final SelectionNode node) {
		SelectionNode curNode = node;
		while (curNode != null) {
			final BackupTreeNodeType type = curNode.getNodeType();
			if (type != BackupTreeNodeType.FOLDER && type != BackupTreeNodeType.FILE) {
				return false;
			}
			if (curNode.isVirtual()) {
				return true;
			}
			curNode = curNode.getParent();
		}
		return false;
	}
	
	/**
	 * Creates one child per path element from index on. Under a virtual branch the new nodes get no
	 * selection flag sets.
	 */
	private static SelectionNode buildNewNode(final SelectionNode branch, final String[] path, final int index, final boolean add) throws Exception {
		if (branch == null) {
			throw new IllegalArgumentException("branch is required");
		}
		if (branch instanceof FileSystemNode) {
			return buildNewFileSystemNode((FileSystemNode)branch, path, index, add);
		}
		final SelectionRuleBook ruleBook = new SelectionRuleBook(branch, branch.getAllRules());
		SelectionFlagSet sfs = null;
		final boolean virtual = isVirtual(branch);
		if (!virtual) {
			// The branch's flag sets are copied without persistence; a virtual branch gives its
			// new nodes no flag sets at all.
			sfs = new SelectionFlagSet(branch.getSelectionFlagSets());
			sfs.removePersistence();
		}
		if (sfs == null) {
			sfs = new SelectionFlagSet();
		}
		SelectionNode node = branch;
		for (int i = index; i < path.length; i ++) {
			SelectionNode chnode = node.createChild(path[i]);
			if (!virtual) {
				// Each child receives a fresh copy of the set given to the node above it, so rule
				// results set on one level carry down to the deeper new nodes.
				sfs = new SelectionFlagSet(sfs);
				final Set<NodeFlag> ruleFlags = ruleBook.apply(chnode);
				if (ruleFlags != null) {
					sfs.set(chnode.getNodeType(), ruleFlags);
				}
				chnode.setSelectionFlagSet(sfs);
			}
			// Without add, the new nodes are not added as children of the node above; the deepest
			// one is still returned.
			if (add) {
				node.addChildren(chnode);
			}
			node = chnode;
		}
		return node;
	}

	private static FileSystemNode buildNewFileSystemNode(final FileSystemNode branch, final String[] path, final int index, final boolean add) throws Exception {
		if (branch == null) {
			throw new IllegalArgumentException("branch is required");
		}
		final File dir = branch.getFile();
		if (dir == null) {
			return null;
		}
		final SelectionRuleBook ruleBook = new SelectionRuleBook(branch, branch.getAllRules());
		SelectionFlagSet sfs = null;
		final boolean virtual = isVirtual(branch);
		if (!virtual) {
			sfs = new SelectionFlagSet(branch.getSelectionFlagSets());
			sfs.removePersistence();
			// Upstream flags are reset and only prepared downstream flags are kept as the starting
			// set for the new file nodes.
			sfs.resetUpstream();
			sfs = new SelectionFlagSet(NodeFlag.prepareDownstreamFlags(sfs.getDownstreamFlags()));
		}
		FileSystemNode result = branch;
		File file = dir;
		for (int ndx = index; ndx < path.length; ndx ++) {
			file = NodeFactory.getInstance().createNativeFile(file, path[ndx], null);
			// The walk stops with null at the first path element missing on disk; nodes already
			// added for earlier elements stay attached.
			if (!file.exists()) {
				return null;
			}
			// The type used as the key for the rule flags comes from the disk, not from the path
			// text.
			final NodeFlag type = file.isDirectory() ? NodeFlag.FOLDER : NodeFlag.FILE;
			FileSystemNode sub = NodeFactory.getInstance().createFileSystemNode(result, file);
			if (!virtual) {
				sfs = new SelectionFlagSet(sfs);
				final Set<NodeFlag> ruleFlags = ruleBook.apply(file);
				if (ruleFlags != null) {
					sfs.set(type, ruleFlags);
				}
				sub.setSelectionFlagSet(sfs);
			}
			if (add) {
				result.addChildren(sub);
			}
			result = sub;
		}
		return result;
	}
	
	public static SelectionNode findSelectionNode(final SelectionNode branch, final String[] path, final int index, final boolean build, final boolean add) throws Exception {
		// The index must point inside the path, so each recursive call needs at least one element
		// left to compare.
		if (index < 0 || index >= path.length) {
			throw new IllegalArgumentException("Invalid index: " + index);
		}
		if (branch == null || index >= path.length) {
			return null;
		}
		String brName = branch.getName().replaceAll("\\\\", "/");
		String pName = path[index].replaceAll("\\\\", "/");
		// Names starting with // get a trailing slash on both sides, so a branch named //server
		// matches a path element //server/.
		if (brName.startsWith("//")) {
			if (!brName.endsWith("/")) {
				brName = brName + "/";
			}
			if (!pName.endsWith("/")) {
				pName = pName + "/";
			}
		}
		int thisIndex, nextIndex;
		SelectionNode br = branch;
		// With the root as branch, path[0] is matched against the root's name. The computer node
		// stands for path[1] without a name check, and its children are compared with path[2].
		if (br instanceof RootNode) {
			if (index > 0) {
				throw new IllegalArgumentException("Index must be 0 if branch is root node");
			}
			br = SelectionUtils.getComputerNode(br);
			thisIndex = index + 1;
		} else {
			thisIndex = index;
		}
		nextIndex = thisIndex + 1;
		final boolean same = isPathNameEqual(pName, brName);
		if (!same) {
			return null;
		}
		// At the last path element the node's peer is preferred when getPeer returns one.
		if (thisIndex == (path.length - 1)) {
			// found
			final SelectionNode peer = br.getPeer(add);
			return peer != null ? peer : br;
		}
		SelectionNode[] children = br.getChildren();
		if (children != null && children.length > 0) {
			for (SelectionNode ch : br.getChildren()) {
				// The nested call compares the child's name normalized, like the branch name
				// above, and returns null for another name before building anything.
				SelectionNode result = findSelectionNode(ch, path, nextIndex, build, add);
				if (result != null) {
					return result;
				}
			}
		}
		if (!build) {
			return null;//if did not build, give up - could not find
		}
		// Missing children are never built directly under a computer node, so an unmatched element
		// at that level gives null even when build is set.
		if (br instanceof ComputerNode) { //does not build computers
			return null;
		}
		return buildNewNode(br, path, nextIndex, add);
	}
	
	private static boolean isPathNameEqual(final String thisName, final String thatName) {
		// Names compare case-sensitively only on operating systems reported as case-sensitive.
		return OperatingSystem.isCaseSensitive() ? thisName.equals(thatName) : thisName.equalsIgnoreCase(thatName);
	}
}
