/*
 * Represents the root of one backup set's selection tree. The root is named "<ROOT>" and has no
 * parent, and it holds the backup set's identity, the selection version, and the times of the last
 * backup and the last failure. A root built from a GUID, id and name starts without a backup set,
 * which is attached later through setBackupSet; the other constructor takes the set directly. The
 * backup schedule is not a field but a ScheduleNode child, kept at index 0. Scanning returns the
 * file-system root nodes supplied by NodeFactory.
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
import com.google.common.base.Optional;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RootNode extends AbstractSelectionNode {

	private final int version;
	private final BackupSetId backupSetID;
	private BackupSetI backupSet;	
	private Date lastBackup;
	private Date lastFail;
	
	/**
	 * Builds the identity from its parts and marks the node ROOT_NODE; getBackupSet returns null
	 * until setBackupSet is called.
	 */
	protected RootNode(UUID guid, int id, String name, int version) {
		
		super(null, "<ROOT>", NodeFlag.ROOT_NODE);
		
		backupSetID = new BackupSetId(guid, id, name);
		this.version = version;
	}

	/**
	 * Takes its identity from the given set, so backupSet must not be null here.
	 */
	protected RootNode(BackupSetI backupSet, int id, String name, int version) { 
		super(null, "<ROOT>");

		backupSetID = backupSet.getId();
		this.backupSet = backupSet;
		this.version = version;
	}
	
	@Override
	public BackupSetI getBackupSet() { return backupSet; }

	@Override
	public BackupTreeNodeType getNodeType() {
		return null;
	}

	public BackupSetId getBackupSetID() {
		return backupSetID;
	}
	
	public void setBackupSet(BackupSetI backupSet) {
		// A set may only be attached when its id equals the one this root was built with.
		if (backupSet == null) throw new IllegalArgumentException("Backup set is required");
		if (!backupSet.getId().equals(backupSetID)) throw new IllegalArgumentException("Backup set ID's does not match");
		
		this.backupSet = backupSet;
		// The name is copied into the shared id only when it has visible characters, so a name of
		// "  " trims to length 0 and leaves the stored name unchanged.
		if (backupSet.getName().trim().length() > 0) backupSetID.setName(backupSet.getName());
	}
	

	@Override
	public String getName() {
		// Yields "" for a null name, so callers can skip the null check.
		return (name != null)?name.trim():"";
	}
	
	public int getSelectionVersion() {
		return version;
	}
	
	@Override
	public void scanAllChildren(Operation<SelectionNode> operation) {
		NodeFactory factory = NodeFactory.getInstance();
		
		// Hands each file-system root from NodeFactory, cast to SelectionNode, to the operation
		// before any other step runs.
		Itq.from(factory.getFileSystemRootNodes(this)).cast(SelectionNode.class).perform(operation);
		
		
		SelectionNode[] pl = new SelectionNode[0];		
		List<SelectionNode> tmpChildren = getChildrenList();
		
		SelectionNode[] children = (tmpChildren != null)?tmpChildren.toArray(new SelectionNode[tmpChildren.size()]):new SelectionNode[0];

		Arrays.sort(children);
		
		List<SelectionRule> rules = getNodeRules();

		if ((rules != null) && (rules.size() > 0)) {
			for(SelectionNode entry : pl) {
				SelectionNode node = entry;
				int ndx = Arrays.binarySearch(children, node);
				if (ndx > 0) node = children[ndx];
				
				Selection sel = node.getSelection();
				if (sel == null) {					
					for(SelectionRule rule : rules) {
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
	public Iterable<SelectionNode> scanAllChildren(FileScanListener listener, boolean addAsChildren) {
		NodeFactory factory = NodeFactory.getInstance();
		SelectionNode[] fs = factory.getFileSystemRootNodes(this);
		
		SelectionNode[] pl = new SelectionNode[0];
		
		// With no file-system roots from the factory, the result is an empty list, not null.
		if (fs == null) return Arrays.asList(pl);
		
		List<SelectionNode> tmpChildren = getChildrenList();
		
		SelectionNode[] children = (tmpChildren != null)?tmpChildren.toArray(new SelectionNode[tmpChildren.size()]):new SelectionNode[0];

		Arrays.sort(children);
		
		List<SelectionRule> rules = getNodeRules();

		if ((rules != null) && (rules.size() > 0)) {
			for(SelectionNode entry : pl) {
				SelectionNode node = entry;
				int ndx = Arrays.binarySearch(children, node);
				if (ndx > 0) node = children[ndx];
				
				Selection sel = node.getSelection();
				if (sel == null) {					
					for(SelectionRule rule : rules) {
						Selection selected = Selection.getInstance(node.getNodeType(), rule.apply(node));
						if (selected == null) {
							node.setSelection(selected);
							break;
						}
					}
				}
			}
		}
		
		// The result lists the file-system roots first, followed by the pl entries.
		SelectionNode[] result = new SelectionNode[fs.length + pl.length];
		
		if (fs.length > 0) System.arraycopy(fs, 0, result, 0,			fs.length);
		if (pl.length > 0) System.arraycopy(pl, 0, result, fs.length,	pl.length);
		
		return Arrays.asList(result);
	}

	@Override
	public SelectionNode createChild(String name) {
		return new FileSystemNode(this, name);
	}
	@Override
	public SelectionNode createChild(String name, Object dataObject) {
		// Only a File data object is accepted; it serves as a type check and is not stored in the
		// new node.
		if (dataObject instanceof File) return new FileSystemNode(this, name);
		
		throw new IllegalArgumentException("Method only implemented for file nodes - use createChild(String) in stead");
	}

	@Override
	public Iterable<SelectionNode> scanSelectedChildren(FileScanListener listener) {
		// Scans with addAsChildren set, then keeps only the nodes whose selection exists and is
		// included.
		Iterable<SelectionNode> result = scanAllChildren(listener, true);
	
		return Itq.from(result).where(new Transform<SelectionNode, Boolean>() {
			@Override
			public Boolean transform(SelectionNode node) {
				Selection selection = node.getSelection();
				return ((selection != null) && selection.included());
			}
		});
	}

	public Optional<Date> getLastBackupTime() {
		return Optional.fromNullable(lastBackup);
	}
	
	/**
	 * Recording a success later than the last failure clears that failure. For example, a failure
	 * at t=5 followed by a backup at t=7 gives no fail time, while a backup at t=3 keeps the
	 * failure.
	 */
	public void setLastBackupTime(Date time) {
		lastBackup = time;
		
		// A null time, or no recorded failure, leaves lastFail as it is.
		if ((time == null) || (lastFail == null)) return;
		
		if (lastFail.before(time)) lastFail = null;
	}
	
	public Optional<Date> getLastFailTime() {
		return Optional.fromNullable(lastFail);
	}
	
	public void setLastFailTime(Date time) {
		lastFail = time;
	}
	
	/**
	 * Returns the schedule of the first ScheduleNode child; null when there are no children or no
	 * such child.
	 */
	public Schedule getSchedule() {
		List<SelectionNode> children = getChildrenList();
		if (children == null) return null;
		
		for(SelectionNode child : children) {
			if (child instanceof ScheduleNode)
				return ((ScheduleNode)child).getSchedule();
		}
		return null;
	}
	
	public void setSchedule(Schedule schedule) {
		// Removing first keeps at most one ScheduleNode under the root.
		removeSchedule();
		
		// A null schedule is replaced by Schedule.getUpgradeInstance(), so a schedule node is
		// always added.
		ScheduleNode scheduleNode = new ScheduleNode(this, (schedule != null)?schedule:Schedule.getUpgradeInstance());
		addChildAt(0, scheduleNode);
	}
	
	public void removeSchedule() {
		List<SelectionNode> children = getChildrenList();
		if (children == null) return;
		
		// Walks a copied array so that removeChild can change the child list while the loop runs.
		for(SelectionNode child : children.toArray(new SelectionNode[children.size()])) {
			if (child instanceof ScheduleNode) removeChild(child);
		}		
	}
}
