/*
 * Holds the state that every selection tree node shares and implements the SelectionNode contract
 * over it, leaving scanAllChildren and createChild to subclasses. A node's identity is its node
 * type plus its qualified name, built by walking the parent chain, so equals, hashCode and
 * duplicate checks in addChildAt all depend on the parent, the name and the node-type attribute.
 * The selection is kept as a SelectionFlagSet keyed by node type and is created only once INCLUDED
 * or EXCLUDED flags arrive. Rules are inherited root first through getAllRules. Attributes are
 * locked on the set itself, selection and rules on the node, and children on the synchronized
 * list.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.BackupSetI;
import com.jalvelio.agentframework.selection.BackupTreeNodeType;
import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.MetaDataType;
import com.jalvelio.agentframework.selection.NodeChildFilter;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common state of the service's selection tree nodes: name, attributes, selection, rules,
 * children and scan listeners. Subclasses supply the children (scanning) and child creation.
 */
public abstract class AbstractSelectionNode implements SelectionNode, Cloneable {
    /** Orders nodes by name, ignoring case. */
    public static final Comparator<SelectionNode> NAME_COMPARATOR =
            Comparator.comparing(SelectionNode::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

    /**
     * Final and null for a root; the qualified name, the backup set and the inherited rules all
     * resolve through it.
     */
    protected final SelectionNode parent;
    /**
     * Not final, and equals and hashCode depend on it through getQualifiedName, so renaming a node
     * that already sits in a parent's child list changes how contains and remove find it.
     */
    protected String name;
    /**
     * Always an EnumSet; every access locks the set itself, and only clone replaces it.
     */
    private Set<NodeFlag> attributes = EnumSet.noneOf(NodeFlag.class);
    /**
     * Null until setSelectionSet first receives INCLUDED or EXCLUDED; read and written under the
     * node's lock.
     */
    private SelectionFlagSet selection;
    /**
     * Compound steps (contains then add, sort, remove) also lock the list so that they run as one
     * step.
     */
    private List<SelectionNode> children = Collections.synchronizedList(new ArrayList<>());
    private List<SelectionRule> rules = new ArrayList<>();
    /**
     * A copy-on-write list, so listeners can be added or removed while another thread iterates
     * over them.
     */
    protected List<FileScanListener> listeners = new CopyOnWriteArrayList<>();

    protected AbstractSelectionNode(SelectionNode parent, String name, NodeFlag... attributes) {
        this.parent = parent;
        this.name = name;
        // A null varargs array and null elements are skipped rather than added.
        if (attributes != null) {
            for (NodeFlag flag : attributes) {
                if (flag != null) {
                    this.attributes.add(flag);
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getQualifiedName() {
        // A null name encodes as the empty string; for root "a" with child "b" the result is
        // encode("a") + "/" + encode("b"), and it is rebuilt up the whole chain on each call.
        String own = StringUtils.encode(name != null ? name : "");
        return parent != null ? parent.getQualifiedName() + "/" + own : own;
    }

    @Override
    public SelectionNode getParent() {
        return parent;
    }

    /** The type given by the node-type attribute, e.g. FOLDER. */
    @Override
    public BackupTreeNodeType getNodeType() {
        // Read from the attributes, so the type can change when addAttribute adds a node-type
        // flag.
        return NodeFlag.getNodeTypeFlag(attributes);
    }

    @Override
    public BackupSetI getBackupSet() {
        return parent != null ? parent.getBackupSet() : null;
    }

    @Override
    public Set<NodeFlag> getAttributes() {
        synchronized (attributes) {
            // Returns a copy taken under the lock, so callers cannot change the node's attributes
            // through it.
            return EnumSet.copyOf(attributes.isEmpty() ? EnumSet.noneOf(NodeFlag.class) : attributes);
        }
    }

    @Override
    public Set<NodeFlag> getNodeTypeAttributes() {
        return NodeFlag.getNodeTypeFlags(getAttributes());
    }

    @Override
    public void addAttribute(NodeFlag flag) {
        synchronized (attributes) {
            attributes.add(flag);
        }
    }

    @Override
    public boolean isVirtual() {
        return getAttributes().contains(NodeFlag.VIRTUAL);
    }

    protected void setVirtual(boolean virtual) {
        synchronized (attributes) {
            if (virtual) {
                attributes.add(NodeFlag.VIRTUAL);
            } else {
                attributes.remove(NodeFlag.VIRTUAL);
            }
        }
    }

    @Override
    public boolean allowDisplay() {
        return true;
    }

    @Override
    public String getNodeData() {
        return null;
    }

    @Override
    public String getNodeMetaData(MetaDataType preferredType) {
        return null;
    }

    @Override
    public String getConsoleNodeFlags() {
        Selection sel = getSelection();
        // With no selection, the flags are computed from the node type alone.
        return sel != null ? sel.getConsoleIconFlags()
                : Selection.calcConsoleNodeFlags(NodeFlag.getInstance(getNodeType()));
    }

    @Override
    public int getConsoleFileIconIndex() {
        Selection sel = getSelection();
        return sel != null ? sel.getConsoleIconIndex() : 0;
    }

    // Selection

    @Override
    public synchronized Selection getSelection() {
        // The flag set holds selections per node type; only the part for the current type is
        // returned.
        return selection != null ? selection.getSelection(getNodeType()) : null;
    }

    /** A null selection counts as the user's; the node type flags are added before storing. */
    @Override
    public void setSelection(Selection selection) {
        // Worked case: a null selection becomes {USER}, which getSelectionFlags then filters to
        // the selection flags before the node-type flags are added.
        Set<NodeFlag> flags = selection != null ? selection.getFlags() : EnumSet.of(NodeFlag.USER);
        flags = NodeFlag.getSelectionFlags(flags);
        flags.addAll(NodeFlag.getNodeTypeFlags(getNodeTypeAttributes()));
        // When the flags hold neither INCLUDED nor EXCLUDED and no flag set exists yet,
        // setSelectionSet stores nothing.
        setSelectionSet(flags);
    }

    @Override
    public synchronized SelectionFlagSet getSelectionFlagSets() {
        return selection;
    }

    @Override
    public synchronized void setSelectionFlagSet(SelectionFlagSet selection) {
        // A null set resets isIncluded, isExcluded and hasSomeIncluded to false.
        this.selection = selection;
    }

    /** A flag set is created only when the flags include INCLUDED or EXCLUDED. */
    @Override
    public synchronized void setSelectionSet(Set<NodeFlag> flags) {
        if (selection == null) {
            if (!flags.contains(NodeFlag.INCLUDED) && !flags.contains(NodeFlag.EXCLUDED)) {
                return;
            }
            selection = new SelectionFlagSet();
        }
        // Stored under the current node type, the same key that getSelection reads back.
        selection.set(getNodeType(), flags);
    }

    @Override
    public synchronized boolean isIncluded() {
        return selection != null && selection.isIncluded();
    }

    @Override
    public synchronized boolean isExcluded() {
        return selection != null && selection.isExcluded();
    }

    @Override
    public synchronized boolean hasSomeIncluded() {
        return selection != null && selection.hasSomeIncluded();
    }

    @Override
    public boolean hasSomeUserSelection() {
        return hasSomeIncluded() || isExcluded();
    }

    /**
     * Takes the reference's selection: always for a positive priority, never for a negative one,
     * and by selection priority for 0. Children of the same name are merged alike.
     */
    @Override
    public void merge(SelectionNode reference, int priority) {
        if (reference == null) {
            return;
        }
        Selection theirs = reference.getSelection();
        Selection ours = getSelection();
        // Worked cases: priority 1 with no reference selection keeps ours; priority -1 with no
        // selection of our own takes theirs; priority 0 asks Selection.getPrioritySelection.
        Selection result = priority > 0 ? (theirs != null ? theirs : ours)
                : priority < 0 ? (ours != null ? ours : theirs)
                : Selection.getPrioritySelection(ours, theirs);
        // An identity comparison: our own selection is never written back to us, and a null result
        // leaves the node unchanged.
        if (result != null && result != ours) {
            setSelection(result);
        }
        // Only children present on both sides, matched by exact name, are merged; children found
        // only in the reference are not created here.
        for (SelectionNode child : reference.getChildren()) {
            SelectionNode own = findChild(child.getName());
            if (own != null) {
                own.merge(child, priority);
            }
        }
    }

    // Rules

    @Override
    public synchronized List<SelectionRule> getRulesList() {
        // Copied under the lock, so callers can iterate without holding it.
        return new ArrayList<>(rules);
    }

    @Override
    public List<SelectionRule> getNodeRules() {
        return getRulesList();
    }

    /** The parent's rules followed by this node's own. */
    @Override
    public List<SelectionRule> getAllRules() {
        List<SelectionRule> result = new ArrayList<>();
        if (parent != null) {
            // Recurses to the root, so for root rules [r1] and child rules [r2] the result is [r1,
            // r2]; no sorting by priority happens here.
            List<SelectionRule> inherited = parent.getAllRules();
            if (inherited != null) {
                result.addAll(inherited);
            }
        }
        result.addAll(getRulesList());
        return result;
    }

    @Override
    public synchronized void addRule(SelectionRule rule) {
        // Duplicates are found with the rule's equals and ignored.
        if (rule != null && !rules.contains(rule)) {
            rules.add(rule);
        }
    }

    @Override
    public synchronized void removeRule(SelectionRule rule) {
        rules.remove(rule);
    }

    /** Drops the rules that carry the user's flag. */
    @Override
    public synchronized void removeUserRules() {
        // Rules whose flags are null are kept.
        rules.removeIf(r -> r.getSelectionFlags() != null && r.getSelectionFlags().contains(NodeFlag.USER));
    }

    // Children

    @Override
    public SelectionNode[] getChildren() {
        // A snapshot: iterating it does not hold the list lock and does not see later changes.
        return getChildrenList().toArray(new SelectionNode[0]);
    }

    /** The node's own list of children (changes to it change the node). */
    @Override
    public List<SelectionNode> getChildrenList() {
        return children;
    }

    @Override
    public SelectionNode findChild(String name) {
        if (name == null) {
            return null;
        }
        for (SelectionNode child : getChildren()) {
            // An exact, case-sensitive match, unlike NAME_COMPARATOR, which ignores case.
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void addChildren(SelectionNode... nodes) {
        if (nodes != null) {
            for (SelectionNode node : nodes) {
                addChildAt(-1, node);
            }
        }
    }

    @Override
    public void addChildren(Iterable<SelectionNode> nodes) {
        if (nodes != null) {
            for (SelectionNode node : nodes) {
                addChildAt(-1, node);
            }
        }
    }

    /**
     * Adds the node at the index (at the end for a negative one) unless an equal child is
     * there already.
     */
    protected void addChildAt(int index, SelectionNode node) {
        if (node == null) {
            return;
        }
        synchronized (children) {
            // Uses equals, so a different node object with the same type and qualified name counts
            // as present and is dropped.
            if (children.contains(node)) {
                return;
            }
            // An index past the end appends, as a negative one does.
            if (index < 0 || index > children.size()) {
                children.add(node);
            } else {
                children.add(index, node);
            }
        }
    }

    @Override
    public void removeChild(SelectionNode node) {
        synchronized (children) {
            children.remove(node);
        }
    }

    @Override
    public void sort(Comparator<SelectionNode> comparator) {
        synchronized (children) {
            children.sort(comparator);
        }
    }

    @Override
    public SelectionNode getPeer(boolean addToBackupSet) {
        return this;
    }

    /**
     * Cleans the children first and drops those that can go; the node itself can go when it has
     * no children, rules or selection left.
     */
    @Override
    public boolean cleanup() {
        // Loops over a snapshot, so removing children inside the loop does not disturb the
        // iteration.
        for (SelectionNode child : getChildren()) {
            if (child.cleanup()) {
                removeChild(child);
            }
        }
        synchronized (this) {
            // A selection with no included or excluded part does not keep the node alive.
            return getChildrenList().isEmpty() && rules.isEmpty() && (selection == null || !hasSomeUserSelection());
        }
    }

    // Scanning

    @Override
    public void addScanListener(FileScanListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeScanListener(FileScanListener listener) {
        listeners.remove(listener);
    }

    /** Visits the children the filter accepts, scanning them first. */
    @Override
    public void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation) {
        // Relies on the subclass's scanAllChildren; a null filter accepts every child, while the
        // operation must not be null.
        scanAllChildren(child -> {
            if (filter == null || filter.accept(this, child)) {
                operation.perform(child);
            }
        });
    }

    /**
     * Accepts files, and folders only when {@code includeFolders} is set.
     */
    protected Transform<File, Boolean> getFolderFilter(final boolean includeFolders) {
        // A null file is rejected; isDirectory asks the file system on each call.
        return file -> file != null && (includeFolders || !file.isDirectory());
    }

    /** Makes a child node of this node for a file. */
    protected Transform<File, SelectionNode> getSelectionNodeTransform() {
        // Each node made has this node as its parent.
        return file -> NodeFactory.getInstance().createFileSystemNode(this, file);
    }

    /**
     * The nodes the rules include: an included node stays; otherwise the first rule that
     * decides on the node decides.
     */
    protected List<SelectionNode> apply(List<SelectionRule> rules, List<SelectionNode> nodes) {
        // When there is nothing to filter, the given list itself is returned, not a copy, so
        // changing the result changes the caller's list.
        if (rules == null || rules.isEmpty() || nodes == null || nodes.isEmpty()) {
            return nodes;
        }
        List<SelectionNode> result = new ArrayList<>(nodes.size());
        for (SelectionNode node : nodes) {
            Selection sel = node.getSelection();
            // A node already included is kept without consulting any rule.
            if (sel != null && sel.included()) {
                result.add(node);
                continue;
            }
            // With rules [A gives null, B gives {EXCLUDED}, C gives {INCLUDED}], B decides and the
            // node is dropped; a node on which no rule decides is dropped as well.
            for (SelectionRule rule : rules) {
                Set<NodeFlag> selected = rule.apply(node);
                if (selected != null) {
                    if (selected.contains(NodeFlag.INCLUDED)) {
                        result.add(node);
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A copy with its own attributes, selection, rules, listeners and child list (the children
     * themselves are shared).
     */
    @Override
    public AbstractSelectionNode clone() {
        try {
            // super.clone copies the fields shallowly; parent and name stay shared, and the lines
            // below replace the mutable containers.
            AbstractSelectionNode copy = (AbstractSelectionNode) super.clone();
            copy.attributes = getAttributes();
            copy.selection = selection != null ? new SelectionFlagSet(selection) : null;
            copy.children = Collections.synchronizedList(new ArrayList<>(children));
            copy.rules = new ArrayList<>(getRulesList());
            copy.listeners = new CopyOnWriteArrayList<>(listeners);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Type ordinal first, then name. */
    @Override
    public int compareTo(SelectionNode other) {
        if (other == null) {
            return 1;
        }
        BackupTreeNodeType t1 = getNodeType();
        BackupTreeNodeType t2 = other.getNodeType();
        // A null type counts as -1 and sorts before every typed node; for types with ordinals 2
        // and 3 the result is negative whatever the names.
        int result = Integer.compare(t1 != null ? t1.ordinal() : -1, t2 != null ? t2.ordinal() : -1);
        // Ties within one type fall back to comparing names while ignoring case.
        return result != 0 ? result : NAME_COMPARATOR.compare(this, other);
    }

    /** Nodes of the same type at the same place in the tree are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SelectionNode)) {
            return false;
        }
        SelectionNode other = (SelectionNode) o;
        // hashCode uses only the qualified name, so nodes that are equal always share a hash.
        return getNodeType() == other.getNodeType() && Objects.equals(getQualifiedName(), other.getQualifiedName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getQualifiedName());
    }

    @Override
    public String toString() {
        // Returns null for a node without a name.
        return getName();
    }
}
