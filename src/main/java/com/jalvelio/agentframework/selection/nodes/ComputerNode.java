/*
 * Selection-tree node for the local computer, titled by the operating system and flagged to
 * auto-expand and sort. It never builds children itself: createChild returns null, and scanning
 * hands back the existing child list. findChild matches names after normalizing separators, and
 * sort puts VirtualFileSystemNode children ahead of the rest.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;

import java.util.List;

public class ComputerNode extends AbstractSelectionNode {
	public ComputerNode(SelectionNode parent) {
		super(parent, OperatingSystem.local().getComputerTitle(), NodeFlag.COMPUTER, NodeFlag.AUTO_EXPAND, NodeFlag.SORTED);
	}
	@Override
	public SelectionNode createChild(String name) throws Exception {
		// No child can be created by name here, so the caller gets null.
		return null;
	}
	@Override
	public SelectionNode createChild(String name, Object dataObject) throws Exception {
		return null;
	}
	@Override
	public void scanAllChildren(Operation<SelectionNode> operation) {
		// The operation is applied to each child already in the list.
		Itq.from(getChildrenList()).perform(operation);
	}
	@Override
	public Iterable<SelectionNode> scanAllChildren(FileScanListener listener, boolean addAsChildren) {
		// Child-noderne er allerede i træet; der scannes ikke.
		return getChildrenList();
	}
	@Override
	public List<SelectionNode> scanSelectedChildren(FileScanListener listener) {
		// Returns null, not an empty list, so callers must check.
		return null;
	}
    @Override
	public SelectionNode findChild(String name) {
    	if (name == null)
    		return null;
        // The regex matches a single backslash. So "C:\" and "C:" both normalize to "C:/", the
        // same form the child names get below.
        name = name.replaceAll("\\\\", "/");
        if (!name.endsWith("/"))
            name = name + "/";
        List<SelectionNode> children = getChildrenList();
        // With no child list, nothing can match.
        if (children == null)
            return null;
        for (int i = 0; i < children.size(); i++) {
            SelectionNode child = children.get(i);
            String chname = child.getName().replaceAll("\\\\", "/");
            if (!chname.endsWith("/"))
                chname = chname + "/";
            if (chname.equals(name))
                return child;
        }
        return null;
    }
    /** Sorterer children: VirtualFileSystemNode-noder først, derefter efter navn. */
	public void sort() {
        super.sort((o1, o2) -> {
			boolean b1 = o1 instanceof VirtualFileSystemNode;
			boolean b2 = o2 instanceof VirtualFileSystemNode;
			// This applies only when exactly one of the two nodes is virtual, and that node sorts
			// first. Otherwise the tie falls through to the name comparison.
			if (b1 != b2)
				return (b1 ? -1 : 1);
			// Fallthrough til navnesammenligning vha. standard komparator
			return AbstractSelectionNode.NAME_COMPARATOR.compare(o1, o2);
		});
    }
}
