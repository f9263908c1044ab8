/*
 * Root of a backup set's selection tree, holding the set's identity and offering the file-system
 * roots as its children. setBackupSet attaches the set object only after its id matches the id
 * built at construction, and may rename that id. Scans ask NodeFactory for the file-system root
 * nodes of this root, and scanSelectedChildren filters that scan down to nodes whose selection is
 * included. A schedule is kept as a ScheduleNode child: setSchedule first removes every existing
 * one, then inserts the new one at index 0, where getSchedule finds it.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RootNode extends AbstractSelectionNode {

    private final int version;
    /**
     * Identity built from the constructor's guid, id and name; setBackupSet compares incoming sets
     * against it and may replace its name.
     */
    private final BackupSetId backupSetID;
    /**
     * Null until setBackupSet succeeds; getBackupSet returns it as is.
     */
    private BackupSetI backupSet;
    private Date lastBackup;
    private Date lastFail;

    /**
     * Passes a null parent, the fixed name <ROOT> and the ROOT_NODE flag to the parent class; the
     * name argument goes into the backup set id.
     */
    protected RootNode(final UUID guid, final int id, final String name, final int version) {
        super(null, "<ROOT>", NodeFlag.ROOT_NODE);
        this.backupSetID = new BackupSetId(guid, id, name);
        this.version = version;
    }

    @Override
    public BackupSetI getBackupSet() {
        return backupSet;
    }

    @Override
    public BackupTreeNodeType getNodeType() {
        return null;
    }

    /**
     * Rejects a null set or one whose id differs from the id built at construction. A blank or
     * whitespace-only set name leaves the stored id name unchanged; any other name is copied
     * untrimmed, e.g. " Docs " is stored with its spaces.
     */
    public void setBackupSet(final BackupSetI backupSet) {
        if (backupSet == null) {
            throw new IllegalArgumentException("Backup set is required");
        }
        if (!backupSet.getId().equals(this.backupSetID)) {
            throw new IllegalArgumentException("Backup set ID's does not match");
        }
        this.backupSet = backupSet;
        if (backupSet.getName().trim().length() > 0) {
            this.backupSetID.setName(backupSet.getName());
        }
    }

    /**
     * A null name becomes the empty string and surrounding spaces are dropped, e.g. " <ROOT> "
     * gives "<ROOT>".
     */
    @Override
    public String getName() {
        return name != null ? name.trim() : "";
    }

    @Override
    public void scanAllChildren(final Operation<SelectionNode> operation) {
        final NodeFactory factory = NodeFactory.getInstance();
        // Each file-system root node from the factory is cast to SelectionNode and handed to the
        // operation.
        Itq.from(factory.getFileSystemRootNodes(this))
           .cast(SelectionNode.class)
           .perform(operation);
        final SelectionNode[] pl = new SelectionNode[0];

        // Children are copied to an array and sorted, which Arrays.binarySearch below relies on; a
        // null child list acts as an empty one.
        final List<SelectionNode> tmpChildren = this.getChildrenList();
        final SelectionNode[] children = tmpChildren != null ? tmpChildren.toArray(new SelectionNode[tmpChildren.size()]) : new SelectionNode[0];
        Arrays.sort(children);
        final List<SelectionRule> rules = this.getNodeRules();
        if (rules != null && rules.size() > 0) {
            for (final SelectionNode node1 : pl) {
                SelectionNode node = node1;
                final int ndx = Arrays.binarySearch(children, node);
                if (ndx > 0) {
                    node = children[ndx];
                }
                Selection sel = node.getSelection();
                // don't decide on nodes which are already part of the selection
                if (sel == null) {
                    for (SelectionRule rule : rules) {
                        Selection selected = Selection.getInstance(node.getNodeType(), rule.apply(node));
                        if (selected == null) {
                            node.setSelection(selected);
                            break;
                        }
                    }
                }
            }
        }
        Itq.from(pl).perform(operation);
    }

    @Override
    public Iterable<SelectionNode> scanAllChildren(final FileScanListener listener, final boolean addAsChildren) {
        final NodeFactory factory = NodeFactory.getInstance();
        final SelectionNode[] fs = factory.getFileSystemRootNodes(this);
        final SelectionNode[] pl = new SelectionNode[0];

        // With no file-system roots from the factory, the result is an empty list.
        if (fs == null) {
            return Arrays.asList(pl);
        }

        final List<SelectionNode> tmpChildren = this.getChildrenList();
        final SelectionNode[] children = tmpChildren != null ? tmpChildren.toArray(new SelectionNode[tmpChildren.size()]) : new SelectionNode[0];
        Arrays.sort(children);
        final List<SelectionRule> rules = this.getNodeRules();
        if (rules != null && rules.size() > 0) {
            for (final SelectionNode node1 : pl) {
                SelectionNode node = node1;
                final int ndx = Arrays.binarySearch(children, node);
                if (ndx > 0) {
                    node = children[ndx];
                }
                Selection sel = node.getSelection();
                // don't decide on nodes which are already part of the selection
                if (sel == null) {
                    for (SelectionRule rule : rules) {
                        Selection selected = Selection.getInstance(node.getNodeType(), rule.apply(node));
                        if (selected == null) {
                            node.setSelection(selected);
                            break;
                        }
                    }
                }
            }
        }

        // The result is the file-system roots followed by the nodes in pl, e.g. 3 roots and 0
        // further nodes give a 3-element list in factory order.
        final SelectionNode[] result = new SelectionNode[fs.length + pl.length];
        if (fs.length > 0) {
            System.arraycopy(fs, 0, result, 0, fs.length);
        }
        if (pl.length > 0) {
            System.arraycopy(pl, 0, result, fs.length, pl.length);
        }

        // Arrays.asList gives a fixed-size list backed by the array.
        return Arrays.asList(result);
    }

    @Override
    public SelectionNode createChild(final String name) {
        return new FileSystemNode(this, name);
    }

    /**
     * Only a java.io.File data object is accepted, and even then only the name is used to build
     * the child. Any other type, including null, raises IllegalArgumentException.
     */
    @Override
    public SelectionNode createChild(final String name, final Object dataObject) {
        if (dataObject instanceof File) {
            return new FileSystemNode(this, name);
        }
        else {
            throw new IllegalArgumentException("Method only implemented for file nodes - use createChild(String) in stead");
        }
    }

    /**
     * Runs the full scan with addAsChildren set, then keeps nodes whose selection exists and
     * reports included. A node with no selection is left out.
     */
    @Override
    public Iterable<SelectionNode> scanSelectedChildren(final FileScanListener listener) {
        final Iterable<SelectionNode> result = scanAllChildren(listener, true);
        return Itq.from(result).where(new Transform<SelectionNode, Boolean>() {
            @Override
            public Boolean transform(final SelectionNode node) {
                final Selection selection = node.getSelection();
                return selection != null && selection.included();
            }
        });
    }

    /**
     * Returns the schedule of the first ScheduleNode child in list order, or null when there are
     * no children or none of them is a ScheduleNode.
     */
    public Schedule getSchedule() {
        final List<SelectionNode> children = getChildrenList();
        if (children == null) {
            return null;
        }
        for (final SelectionNode child : children) {
            if (child instanceof ScheduleNode) {
                return ((ScheduleNode) child).getSchedule();
            }
        }
        return null;
    }

    /**
     * Replaces any schedule: all existing ScheduleNode children are removed first, and a null
     * argument is stored as Schedule.getUpgradeInstance(), so the root still gets a schedule node.
     * Index 0 puts it ahead of the other children.
     */
    public void setSchedule(final Schedule schedule) {
        this.removeSchedule();
        final ScheduleNode scheduleNode = new ScheduleNode(this, schedule != null ? schedule : Schedule.getUpgradeInstance());
        this.addChildAt(0, scheduleNode);
    }

    public void removeSchedule() {
        final List<SelectionNode> children = getChildrenList();
        if (children == null) {
            return;
        }
        // Walks a copied array so that removeChild changing the child list does not affect the
        // loop; every ScheduleNode found is removed, not only the first.
        for (final SelectionNode child : (children.toArray(new SelectionNode[children.size()]))) {
            if (child instanceof ScheduleNode) {
                removeChild(child);
            }
        }
    }

}
