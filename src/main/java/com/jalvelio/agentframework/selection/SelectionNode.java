package com.jalvelio.agentframework.selection;

import com.jalvelio.util.invoke.constructs.Operation;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * A node of a backup selection tree: a computer, volume, folder, file or plug-in item, with its
 * attributes, selection and rules.
 */
public interface SelectionNode extends Comparable<SelectionNode> {
    /** The natural order: node type, then name. */
    Comparator<SelectionNode> DEFAULT_COMPARATOR = Comparator.nullsFirst(Comparator.naturalOrder());

    String getName();

    /** The path of names from the root, each encoded. */
    String getQualifiedName();

    SelectionNode getParent();

    BackupTreeNodeType getNodeType();

    BackupSetI getBackupSet();

    Set<NodeFlag> getAttributes();

    Set<NodeFlag> getNodeTypeAttributes();

    void addAttribute(NodeFlag flag);

    boolean isVirtual();

    boolean allowDisplay();

    String getNodeData();

    String getNodeMetaData(MetaDataType preferredType);

    String getConsoleNodeFlags();

    int getConsoleFileIconIndex();

    // Selection

    Selection getSelection();

    void setSelection(Selection selection);

    SelectionFlagSet getSelectionFlagSets();

    void setSelectionFlagSet(SelectionFlagSet selection);

    void setSelectionSet(Set<NodeFlag> flags);

    boolean isIncluded();

    boolean isExcluded();

    boolean hasSomeIncluded();

    boolean hasSomeUserSelection();

    /** Takes over the other node's selection where its priority allows. */
    void merge(SelectionNode reference, int priority);

    // Rules

    List<SelectionRule> getRulesList();

    /** The rules set on this node itself. */
    List<SelectionRule> getNodeRules();

    /** The rules that apply here, this node's and those inherited. */
    List<SelectionRule> getAllRules();

    void addRule(SelectionRule rule);

    void removeRule(SelectionRule rule);

    void removeUserRules();

    // Children

    SelectionNode[] getChildren();

    List<SelectionNode> getChildrenList();

    SelectionNode findChild(String name);

    SelectionNode createChild(String name) throws Exception;

    SelectionNode createChild(String name, Object dataObject) throws Exception;

    void addChildren(SelectionNode... nodes);

    void addChildren(Iterable<SelectionNode> nodes);

    void removeChild(SelectionNode node);

    void sort(Comparator<SelectionNode> comparator);

    /** The node this one stands for elsewhere, e.g. a virtual folder's real folder. */
    SelectionNode getPeer(boolean addToBackupSet);

    /** Drops what is no longer needed; true when the node itself can go. */
    boolean cleanup();

    // Scanning

    void addScanListener(FileScanListener listener);

    void removeScanListener(FileScanListener listener);

    void scanAllChildren(Operation<SelectionNode> operation);

    Iterable<SelectionNode> scanAllChildren(FileScanListener listener, boolean addAsChildren);

    Iterable<SelectionNode> scanSelectedChildren(FileScanListener listener);

    void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation);
}
