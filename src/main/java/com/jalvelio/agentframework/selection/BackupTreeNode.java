package com.jalvelio.agentframework.selection;

import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.text.StringUtils;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SelectionNode implementation that is backed by a DefaultMutableTreeNode.
 * This class maintains the node name, attributes and type.
 *
 */
public class BackupTreeNode implements SelectionNode {
    private final static Logger LOGGER = LoggerFactory.getLogger(BackupTreeNode.class);
    /**
     * Separates a segment's encoded name from its encoded peer path; PathElement splits on the
     * first occurrence.
     */
    private static final String PEER_SPLIT = "??**";
    /**
     * Separates the node type name from the absolute path in serialize output; parse also accepts
     * input without it and then assumes FILE.
     */
    private static final String URL_TYPE_SPLIT = "://";
    private static final int LOADING_DELAY_MS = 250;
    /**
     * Set to null by both constructors, so each selection method below falls through to the local
     * selection field.
     */
    private final Selectable selectable;
    /**
     * Swing node holding this instance as its user object; the actual child list and live parent
     * are kept here.
     */
    private final DefaultMutableTreeNode treeNode;
    /**
     * Parent given at construction; getParent prefers the Swing parent and falls back to this,
     * while getAbsolutePath walks only this field.
     */
    private final BackupTreeNode parent;
    private final BackupTreeNodeType type;
    private final String id;
    private final String name;
    /**
     * Mutable flag set; a VIRTUAL flag makes the path and peer methods use the peer path.
     */
    private final Set<NodeFlag> attribs;
    /**
     * Peer target of a virtual node; setPeer stores the node and its normalized path, setPeerPath
     * keeps only the path.
     */
    private BackupTreeNode peerNode;
    private String peerNodePath;
    private SelectionFlagSet selection;
    /**
     * When it has text, getObjectPath returns it before deriving a path from the parents.
     */
    private String objectPath;

    private long loading = 0;
    private boolean expandable = true;

    /**
     * Keeps the caller's attribute set itself, not a copy, so later addAttribute calls change that
     * set; a null set becomes an empty EnumSet.
     */
    public BackupTreeNode(BackupTreeNode parent, BackupTreeNodeType type, String name, Set<NodeFlag> attribs) {
	if (type == null)
	    throw new IllegalArgumentException("Type is required");
	this.parent = parent;
	this.type = type;
	// getID throws IllegalArgumentException on a null name, so this constructor needs a name even
	// where getProperName would map a missing one to "/".
	this.id = getID(name, type);
	this.name = getProperName(name, type);
	this.selectable = null;
	this.treeNode = new DefaultMutableTreeNode(this);
	this.attribs = (attribs != null) ? attribs : EnumSet.noneOf(NodeFlag.class);
    }

    /**
     * Unlike the other constructor, this one copies the attribute set, and an empty or null set
     * gives an empty set.
     */
    public BackupTreeNode(BackupTreeNode parent, BackupTreeNodeType type, String name, String id,
	    SelectionFlagSet selection, Set<NodeFlag> attribs) {
	if (type == null)
	    throw new IllegalArgumentException("Type is required");
	this.parent = parent;
	this.type = type;
	this.id = id;
	this.name = getProperName(name, type);
	this.selectable = null;
	this.treeNode = new DefaultMutableTreeNode(this);
	this.attribs = normalize(attribs);
	Set<NodeFlag> attrs = (selectable != null) ? selectable.getAttributes() : null;
	if (attrs != null)
	    this.attribs.addAll(attrs);
	// Goes through the setter so a selectable, when present, receives the same set.
	setSelectionFlagSet(selection);
    }

    @Override
    public BackupSetI getBackupSet() {
	throw new UnsupportedOperationException();
    }

    public DefaultMutableTreeNode getTreeNode() {
	return treeNode;
    }

    public boolean isLoading() {
	return loading > 0;
    }

    /**
     * Returns a new empty EnumSet for an empty set because EnumSet.copyOf cannot infer the element
     * type from an empty collection that is not an EnumSet.
     */
    private static Set<NodeFlag> normalize(Set<NodeFlag> attribs) {
	// Null is treated the same as empty.
	if ((attribs == null) || (attribs.size() == 0))
	    return EnumSet.noneOf(NodeFlag.class);
	return EnumSet.copyOf(attribs);
    }

    /**
     * Both branches return null, so a node from the first constructor has a null id; the call only
     * validates its arguments.
     */
    private static String getID(String name, BackupTreeNodeType type) {
	if ((type == null) || (name == null))
	    throw new IllegalArgumentException("Name and node type is required");
	if (type.isFileSystemObject()) {
	    return null;
	}
	return null;
    }

    /**
     * Reduces a path to its last element: COMPUTER names pass unchanged, volume names are
     * normalized by FileUtils, and other names lose trailing separators and everything up to the
     * last one. Example with a non-volume name "/home/user/docs/": the trailing slash is removed,
     * the last slash is at 10, and "docs" is returned.
     */
    private static String getProperName(String name, BackupTreeNodeType type) {
	switch (type) {
	    case COMPUTER:
		return name;
	    default:
		if ((name != null) && (name.length() > 0)) {
		    if (FileUtils.isVolume(name)) {
			return FileUtils.normalizeVolumeName(name);
		    }
		    // Walks back over trailing '/' and '\\'; i ends on the last other character, or at -1
		    // for a name made only of separators, which then becomes "".
		    int i;
		    for (i = name.length() - 1; i >= 0; i--) {
			char c = name.charAt(i);
			if ((c != '/') && (c != '\\'))
			    break;
		    }
		    if (i < name.length() - 1)
			name = name.substring(0, i + 1);
		    int slashIndex = name.lastIndexOf('/');
		    int backslashIndex = name.lastIndexOf('\\');
		    // A backslash wins only when it comes after the last slash or no slash exists; one at
		    // index 0 is not used, so "\\x" keeps its leading backslash.
		    if ((backslashIndex > 0) && ((backslashIndex < slashIndex) || (slashIndex < 0)))
			slashIndex = backslashIndex;
		    if (slashIndex >= 0)
			name = name.substring(slashIndex + 1);
		    return name;
		}
		// A null or empty file-system name means the root, shown as "/"; other types must have a
		// name.
		if (type.isFileSystemObject())
		    return "/";
		throw new IllegalArgumentException("Invalid node name: \"" + name + "\" for node type " + type);
	}
    }

    @Override
    public BackupTreeNodeType getNodeType() {
	return type;
    }

    @Override
    public String getNodeMetaData(MetaDataType preferredType) {
	return null;
    }

    @Override
    public String getNodeData() {
	return null;
    }

    /**
     * Reads the live Swing parent first, so a node re-attached with addChildren reports its new
     * container; the construction parent is used only when the Swing parent is missing or holds no
     * BackupTreeNode.
     */
    @Override
    public BackupTreeNode getParent() {
	MutableTreeNode treeNode = this.treeNode;
	if (treeNode != null) {
	    TreeNode parent = treeNode.getParent();
	    if (parent instanceof DefaultMutableTreeNode) {
		Object tmp = ((DefaultMutableTreeNode) parent).getUserObject();
		if (tmp instanceof BackupTreeNode)
		    return (BackupTreeNode) tmp;
	    }
	}
	return parent;
    }

    /**
     * Prepends names while climbing until a VOLUME node, where a colon followed by a slash or
     * backslash is cut to the colon, e.g. "C:\\" becomes "C:". The chain needs a VOLUME ancestor
     * to stop.
     */
    private void buildPath(List<String> path, BackupTreeNode node) {
	if (node.type.equals(BackupTreeNodeType.VOLUME)) {
	    path.add(0, node.getName().replaceAll(":[\\\\/]", ":"));
	} else {
	    path.add(0, node.getName());
	    buildPath(path, node.getParent());
	}
    }

    /**
     * Types other than folder and volume give only their own name; a folder gives its segments
     * from the volume down, e.g. ["C:", "data", "docs"].
     */
    public String[] getPath() {
	if (!type.equals(BackupTreeNodeType.FOLDER)
		&& !type.equals(BackupTreeNodeType.VOLUME))
	    return new String[]{getName()};
	ArrayList<String> path = new ArrayList<>();
	buildPath(path, this);
	return path.toArray(new String[0]);
    }

    @Override
    public String getName() {
	return name;
    }

    public String getID() {
	return id;
    }

    /**
     * Each segment is the flag text from NodeFlag.stream, then optionally '*' and the selection
     * stream, then "::" and the encoded name, and for computers and virtual folders PEER_SPLIT and
     * the encoded peer path. The parent's result is computed first and prefixed, with a '/'
     * between unless it already ends with one.
     */
    private String getAbsolutePath(BackupTreeNodeType childType, boolean includeType, boolean includeSelection) {
	String pp = (parent != null) ? parent.getAbsolutePath(type, includeType, includeSelection) : null;
	StringBuilder nm = new StringBuilder();
	NodeFlag.stream(getAttributes(), nm);
	if (includeSelection) {
	    SelectionFlagSet sel = getSelectionFlagSets();
	    if (sel != null) {
		nm.append('*');
		nm.append(sel.stream());
	    }
	}
	nm.append("::");
	// A null name is written as "/".
	nm.append((name != null) ? com.jalvelio.util.text.StringUtils.encode(name) : "/");
	switch (getNodeType()) {
	    case COMPUTER:
		nm.append(PEER_SPLIT);
		nm.append(com.jalvelio.util.text.StringUtils.encode(getPeerPath()));
		break;
	    case FOLDER:
		if (isVirtual()) {
		    nm.append(PEER_SPLIT);
		    nm.append(com.jalvelio.util.text.StringUtils.encode(getPeerPath()));
		}
		break;
	}
	if (pp != null) {
	    if (!pp.endsWith("/"))
		nm.insert(0, '/');
	    nm.insert(0, pp);
	}
	return nm.toString();
    }

    /**
     * Resolution order: a virtual node's peer path, then a set objectPath, then the parent's
     * object path joined with '/' when both node and parent are file-system types, then the node's
     * own name. Example: parent "C:\\" and name "docs" give "C:/docs"; parent "/home" gives
     * "/home/docs".
     */
    public String getObjectPath() {
	if (isVirtual()) {
	    String result = getPeerPath();
	    if (result != null)
		return result;
	}
	if (com.jalvelio.util.text.StringUtils.hasText(objectPath))
	    return objectPath;
	BackupTreeNode p = getParent();
	BackupTreeNodeType pt = (p != null) ? p.getNodeType() : null;
	if (type.isFileSystemObject() && (p != null) && (pt != null) && pt.isFileSystemObject()) {
	    String pp = p.getObjectPath();
	    // A trailing backslash is swapped for '/' so joined paths use one separator.
	    if (pp.endsWith("/"))
		return pp + name;
	    else if (pp.endsWith("\\"))
		return pp.substring(0, pp.length() - 1) + "/" + name;
	    else
		return pp + "/" + name;
	}
	switch (type) {
	    case FOLDER:
	    case NETWORK:
	    case FILE:
		return name;
	    case VOLUME:
		return FileUtils.normalizeVolumeName(name);
	    case SET:
		return name;
	    case LOG:
		return name;
	    default:
		return name;
	}
    }

    /**
     * File-system nodes give a FileBean over the object path, carrying the current selection;
     * every other type gives its name.
     */
    public Object getObject() {
	if (type.isFileSystemObject()) {
	    return new FileBean(new File(getObjectPath()), getSelectionFlagSets());
	}
	switch (type) {
	    case SET:
		return name;
	    case LOG:
		return name;
	    default:
		return name;
	}
    }

    public String getAbsolutePath() {
	return getAbsolutePath(type, true, true);
    }

    /**
     * Same encoding as getAbsolutePath but without selection, so a key does not change when
     * inclusion changes; keys of non-FILE nodes are made to start with "::".
     */
    public String getKey() {
	String result = getAbsolutePath(type, true, false);
	if ((type == BackupTreeNodeType.FILE) || result.startsWith("::"))
	    return result;
	return "::" + result;
    }

    public boolean isFile() {
	return type.isFileSystemObject();
    }

    public boolean isNetwork() {
	return (type == BackupTreeNodeType.NETWORK);
    }

    @Override
    public boolean allowDisplay() {
	return true;
    }

    @Override
    public void addAttribute(NodeFlag flag) {
	attribs.add(flag);
    }

    /**
     * Index 0 is used when there is no selection.
     */
    @Override
    public int getConsoleFileIconIndex() {
	Selection sel = getSelection();
	return (sel != null) ? sel.getConsoleIconIndex() : 0;
    }

    @Override
    public String getConsoleNodeFlags() {
	Selection sel = getSelection();
	if (sel != null)
	    return sel.getConsoleIconFlags();
	// With no selection, the flags come from the node type alone.
	return Selection.calcConsoleNodeFlags(NodeFlag.getInstance(getNodeType()));
    }

    @Override
    public SelectionFlagSet getSelectionFlagSets() {
	return (selectable != null) ? selectable.getSelectionFlagSets() : selection;
    }

    @Override
    public void setSelectionFlagSet(SelectionFlagSet selection) {
	if (selectable != null) {
	    selectable.setSelectionFlagSet(selection);
	}
	this.selection = selection;
    }

    @Override
    public Selection getSelection() {
	if (selectable != null)
	    return selectable.getSelection();
	return (selection != null) ? selection.getSelection(getNodeType()) : null;
    }

    /**
     * Converts a Selection into flags: null means the USER flag, only selection flags are kept,
     * and the node's type flag (FOLDER, VOLUME or FILE) is added before they are stored.
     */
    @Override
    public void setSelection(Selection selection) {
	if (selectable != null) {
	    selectable.setSelection(selection);
	}
	Set<NodeFlag> flags = (selection != null) ? selection.getFlags() : EnumSet.of(NodeFlag.USER);
	flags = NodeFlag.getSelectionFlags(flags);
	flags.addAll(NodeFlag.getNodeTypeFlags(getNodeTypeAttributes()));
	setSelectionSet(flags);
    }

    /**
     * A node without a selection creates a SelectionFlagSet only when the flags hold INCLUDED or
     * EXCLUDED; otherwise the flags are dropped. An existing set is updated in place for this node
     * type.
     */
    @Override
    public void setSelectionSet(Set<NodeFlag> flags) {
	if (selectable != null) {
	    selectable.setSelectionSet(flags);
	}
	if (selection == null) {
	    if (flags.contains(NodeFlag.INCLUDED) || flags.contains(NodeFlag.EXCLUDED))
		selection = new SelectionFlagSet();
	    else
		return;
	}
	selection.set(getNodeType(), flags);
    }

    /**
     * Returns false when no selection set exists; isIncluded, hasSomeIncluded and
     * hasSomeUserSelection below follow the same rule.
     */
    @Override
    public boolean isExcluded() {
	SelectionFlagSet sel = getSelectionFlagSets();
	return (sel != null) ? sel.isExcluded() : false;
    }

    @Override
    public boolean isIncluded() {
	SelectionFlagSet sel = getSelectionFlagSets();
	return (sel != null) ? sel.isIncluded() : false;
    }

    @Override
    public boolean hasSomeIncluded() {
	SelectionFlagSet sel = getSelectionFlagSets();
	return (sel != null) ? sel.hasSomeIncluded() : false;
    }

    @Override
    public boolean hasSomeUserSelection() {
	SelectionFlagSet sel = getSelectionFlagSets();
	return (sel != null) ? sel.hasSomeUserSelection() : false;
    }

    @Override
    public int hashCode() {
	// Hash and equality both use the object path, and equals also requires the same node type, so
	// equal nodes share a hash code.
	return getObjectPath().hashCode();
    }

    @Override
    public boolean equals(Object ref) {
	if (!(ref instanceof BackupTreeNode))
	    return false;
	BackupTreeNode refnode = (BackupTreeNode) ref;
	if (refnode.type != this.type)
	    return false;
	return ((BackupTreeNode) ref).getObjectPath().equals(getObjectPath());
    }

    @Override
    public String toString() {
	if (isFile())
	    return getName();
	// A computer shows the local machine's title instead of its stored name.
	if (getNodeType() == BackupTreeNodeType.COMPUTER)
	    return OperatingSystem.local().getComputerTitle();
	return getName();
    }

    /**
     * Produces the type name, "://", and the absolute path; parse reads the type back with
     * valueOf, so the enum's toString must match its constant names.
     */
    public String serialize() {
	StringBuilder result = new StringBuilder();
	result.append(getNodeType().toString());
	result.append(URL_TYPE_SPLIT);
	result.append(getAbsolutePath());
	return result.toString();
    }

    /**
     * Null or blank input gives null, and a missing type prefix means FILE. A leading "::/" or "/"
     * and trailing slashes are removed, then each '/' segment becomes a node whose parent is the
     * node before it, so the deepest node is returned. The parsed type is only the default for
     * each segment; flags inside a segment can set its own type.
     */
    public static BackupTreeNode parse(String serialized) throws ParseException {
	String stype, path;
	int pos;
	if (serialized == null)
	    return null;
	serialized = serialized.trim();
	if (serialized.length() == 0)
	    return null;
	pos = serialized.indexOf(URL_TYPE_SPLIT);
	stype = (pos >= 0) ? serialized.substring(0, pos) : null;
	path = (pos >= 0) ? serialized.substring(pos + URL_TYPE_SPLIT.length()).trim() : serialized;
	if (stype != null) {
	    stype = stype.trim().toUpperCase();
	    if (stype.length() == 0)
		stype = null;
	}
	BackupTreeNodeType type;
	try {
	    // An unknown type name becomes a ParseException at offset 0.
	    type = (stype != null) ? BackupTreeNodeType.valueOf(stype) : BackupTreeNodeType.FILE;
	} catch (IllegalArgumentException e) {
	    throw new ParseException(e.getMessage(), 0);
	}
	if (path.length() == 0) {
	    throw new ParseException("Invalid node name", (pos >= 0) ? (pos + URL_TYPE_SPLIT.length()) : 0);
	}
	if (path.startsWith("::/"))
	    path = path.substring(3);
	else if (path.startsWith("/"))
	    path = path.substring(1);
	while (path.endsWith("/"))
	    path = path.substring(0, path.length() - 1);
	// Each segment must contain "::", or PathElement throws ParseException.
	String[] parts = path.split("/");
	BackupTreeNode result = null;
	for (int i = 0; i < parts.length; i++) {
	    PathElement element = new PathElement(parts[i], type);
	    result = element.createNode(result);
	}
	return result;
    }

    /**
     * Appends each child's Swing node at the end; DefaultMutableTreeNode.insert first detaches it
     * from any old parent. A non-BackupTreeNode throws after the earlier ones were already added.
     */
    @Override
    public void addChildren(SelectionNode... nodes) {
	if (nodes == null)
	    return;
	MutableTreeNode treeNode = getTreeNode();
	for (SelectionNode node : nodes) {
	    if (!(node instanceof BackupTreeNode))
		throw new IllegalArgumentException("Only nodes of type " + BackupTreeNode.class.getName() + " may be added as children");
	    treeNode.insert(((BackupTreeNode) node).getTreeNode(), treeNode.getChildCount());
	}
    }

    /**
     * Same appending and failure behavior as the varargs form.
     */
    @Override
    public void addChildren(Iterable<SelectionNode> nodes) {
	if (nodes == null)
	    return;
	MutableTreeNode treeNode = getTreeNode();
	for (SelectionNode node : nodes) {
	    if (node instanceof BackupTreeNode) {
		treeNode.insert(((BackupTreeNode) node).getTreeNode(), treeNode.getChildCount());
	    } else {
		throw new IllegalArgumentException("Only nodes of type " + BackupTreeNode.class.getName() + " may be added as children");
	    }
	}
    }

    @Override
    public void addScanListener(FileScanListener listener) {
    }

    @Override
    public void removeScanListener(FileScanListener listener) {
    }

    @Override
    public boolean cleanup() {
	return false;
    }

    @Override
    public SelectionNode createChild(String name) {
	return null;
    }

    @Override
    public SelectionNode createChild(String name, Object dataObject) {
	return null;
    }

    /**
     * Accepts a tree node that is a SelectionNode or a DefaultMutableTreeNode holding one;
     * anything else throws, so it never returns null.
     */
    private SelectionNode getSelectionNode(TreeNode node) {
	if (node instanceof SelectionNode) {
	    return (SelectionNode) node;
	}
	if (node instanceof DefaultMutableTreeNode) {
	    Object tmp = ((DefaultMutableTreeNode) node).getUserObject();
	    if (tmp instanceof SelectionNode) {
		return (SelectionNode) tmp;
	    }
	}
	throw new IllegalStateException("Could not get instance of " + SelectionNode.class.getName() + " from tree node " + node);
    }

    /**
     * Returns the first child whose name or toString equals the given name, so a computer child
     * also matches on the local machine title; an index error is logged and gives null.
     */
    @Override
    public SelectionNode findChild(String name) {
	if (name == null)
	    return null;
	try {
	    MutableTreeNode treeNode = getTreeNode();
	    int count = treeNode.getChildCount();
	    for (int i = 0; i < count; i++) {
		TreeNode child = treeNode.getChildAt(i);
		SelectionNode selnode = null;
		if (child instanceof SelectionNode) {
		    selnode = (SelectionNode) child;
		} else if (child instanceof DefaultMutableTreeNode) {
		    Object uo = ((DefaultMutableTreeNode) child).getUserObject();
		    if (uo instanceof SelectionNode) {
			selnode = (SelectionNode) uo;
		    }
		}
		if (selnode == null) {
		    throw new IllegalStateException("Cannot get SelectionNode object from child node");
		}
		if (selnode.getName().equals(name) || selnode.toString().equals(name))
		    return selnode;
	    }
	} catch (IndexOutOfBoundsException e) {
	    LOGGER.error(e.getMessage(), e);
	}
	return null;
    }

    /**
     * Matches by name like findChild, not by identity, and removes only the first match.
     */
    @Override
    public void removeChild(SelectionNode node) {
	if (node == null)
	    return;
	try {
	    MutableTreeNode treeNode = getTreeNode();
	    int count = treeNode.getChildCount();
	    for (int i = 0; i < count; i++) {
		TreeNode child = treeNode.getChildAt(i);
		SelectionNode selnode = null;
		if (child instanceof SelectionNode) {
		    selnode = (SelectionNode) child;
		} else if (child instanceof DefaultMutableTreeNode) {
		    Object uo = ((DefaultMutableTreeNode) child).getUserObject();
		    if (uo instanceof SelectionNode) {
			selnode = (SelectionNode) uo;
		    }
		}
		if (selnode == null) {
		    throw new IllegalStateException("Cannot get SelectionNode object from child node");
		}
		if (selnode.getName().equals(node.getName()) || selnode.toString().equals(node.getName())) {
		    treeNode.remove(i);
		    return;
		}
	    }
	} catch (IndexOutOfBoundsException e) {
	    LOGGER.error(e.getMessage(), e);
	}
    }

    @Override
    public void addRule(SelectionRule rule) {
    }

    @Override
    public void removeRule(SelectionRule rule) {
    }

    @Override
    public void removeUserRules() {
    }

    @Override
    public List<SelectionRule> getAllRules() {
	return null;
    }

    @Override
    public List<SelectionRule> getNodeRules() {
	return null;
    }

    @Override
    public List<SelectionRule> getRulesList() {
	return null;
    }

    /**
     * Returns a copy; flags change only through addAttribute.
     */
    @Override
    public Set<NodeFlag> getAttributes() {
	return EnumSet.copyOf(attribs);
    }

    /**
     * Only folder, volume and file map to a flag; other types get an empty set.
     */
    @Override
    public Set<NodeFlag> getNodeTypeAttributes() {
	switch (type) {
	    case FOLDER:
		return EnumSet.of(NodeFlag.FOLDER);
	    case VOLUME:
		return EnumSet.of(NodeFlag.VOLUME);
	    case FILE:
		return EnumSet.of(NodeFlag.FILE);
	}
	return EnumSet.noneOf(NodeFlag.class);
    }

    @Override
    public SelectionNode[] getChildren() {
	List<SelectionNode> result = getChildrenList();
	if (result == null)
	    return new SelectionNode[0];
	return result.toArray(new SelectionNode[result.size()]);
    }

    /**
     * Builds a new list in child order on each call, but with no children it returns the shared
     * immutable empty list, which callers must not change.
     */
    @Override
    public List<SelectionNode> getChildrenList() {
	TreeNode treeNode = getTreeNode();
	int count = treeNode.getChildCount();
	if (count == 0)
	    return Collections.EMPTY_LIST;
	List<SelectionNode> result = new ArrayList<>(Math.max(count, 5));
	try {
	    for (int i = 0; i < count; i++) {
		SelectionNode node = getSelectionNode(treeNode.getChildAt(i));
		if (node != null)
		    result.add(node);
	    }
	} catch (IndexOutOfBoundsException e) {
	    LOGGER.error(e.getMessage(), e);
	}
	return result;
    }

    /**
     * Joins encoded names from the root down with '/', following the live parent; flags and peer
     * paths are left out.
     */
    @Override
    public String getQualifiedName() {
	BackupTreeNode parent = getParent();
	if (parent != null)
	    return parent.getQualifiedName() + "/" + com.jalvelio.util.text.StringUtils.encode(name);
	return com.jalvelio.util.text.StringUtils.encode(name);
    }

    @Override
    public boolean isVirtual() {
	return attribs.contains(NodeFlag.VIRTUAL);
    }

    /**
     * A virtual node with a peer node returns that peer; otherwise, including a virtual node given
     * only a peer path, it returns itself.
     */
    @Override
    public SelectionNode getPeer(boolean addToBackupSet) {
	if (isVirtual() && (peerNode != null))
	    return peerNode;
	else
	    return this;
    }

    /**
     * For a virtual node this can be null when no peer was set; getObjectPath then falls back to
     * its other sources.
     */
    public String getPeerPath() {
	if (isVirtual()) {
	    return peerNodePath;
	} else {
	    return getObjectPath();
	}
    }

    /**
     * A null node clears the peer node but keeps the previous peer path.
     */
    public void setPeer(BackupTreeNode node) {
	peerNode = node;
	if (node != null)
	    peerNodePath = FileUtils.normalizePath(node.getObjectPath());
    }

    public void setPeerPath(String path) {
	peerNode = null;
	peerNodePath = FileUtils.normalizePath(path);
    }

    @Override
    public void merge(SelectionNode reference, int priority) {
	throw new IllegalStateException(SelectionNode.class.getName() + ".merge() should only be called in service");
    }

    @Override
    public void scanAllChildren(Operation<SelectionNode> operation) {
	throw new IllegalStateException(SelectionNode.class.getName() + ".scanAllChildren() should only be called in service");
    }

    @Override
    public Iterable<SelectionNode> scanAllChildren(FileScanListener listener, boolean addAsChildren) {
	throw new IllegalStateException(SelectionNode.class.getName() + ".scanAllChildren() should only be called in service");
    }

    @Override
    public List<SelectionNode> scanSelectedChildren(FileScanListener listener) {
	throw new IllegalStateException(SelectionNode.class.getName() + ".scanSelectedChildren() should only be called in service");
    }

    @Override
    public void sort(Comparator<SelectionNode> comparator) {
    }

    @Override
    public void scanChildren(NodeChildFilter filter, Operation<SelectionNode> operation) {
	throw new IllegalStateException(SelectionNode.class.getName() + ".scanAllChildren() should only be called in service");
    }

    /**
     * Orders by node type ordinal first, then by name; a null reference makes this node sort after
     * it.
     */
    @Override
    public int compareTo(SelectionNode ref) {
	if (ref == null)
	    return 1;
	int result = getNodeType().ordinal() - ref.getNodeType().ordinal();
	if (result != 0)
	    return result;
	return getName().compareTo(ref.getName());
    }

    /**
     * One parsed path segment: flags before "::", an optional selection part starting at '*', the
     * decoded name, and an optional decoded peer path.
     */
    private static class PathElement {

	public final BackupTreeNodeType type;
	public final Set<NodeFlag> attribs;
	public final String name;
	public final SelectionFlagSet selection;
	public final String peerPath;

	/**
	 * The peer suffix is cut off first so the "::" and '*' searches see only the flag-and-name
	 * part.
	 */
	public PathElement(String pathElement, BackupTreeNodeType defaultType) throws ParseException {
	    int ndx = pathElement.indexOf(PEER_SPLIT);
	    if (ndx >= 0) {
		peerPath = com.jalvelio.util.text.StringUtils.decode(pathElement.substring(ndx + PEER_SPLIT.length()));
		pathElement = pathElement.substring(0, ndx);
	    } else {
		peerPath = null;
	    }
	    int pos = pathElement.indexOf("::");
	    if (pos < 0)
		throw new ParseException("Invalid node name", 0);
	    try {
		String stype = pathElement.substring(0, pos);
		attribs = extractAttribs(stype, defaultType);
		// The type comes from the parsed flags when there are any, otherwise from the default.
		type = ((attribs != null) && (attribs.size() > 0)) ? NodeFlag.getNodeTypeFlag(attribs) : defaultType;
		name = com.jalvelio.util.text.StringUtils.decode(pathElement.substring(pos + 2));
		selection = extractSelection(stype);
	    } catch (IllegalArgumentException e) {
		throw new ParseException(e.getMessage(), 0);
	    }
	}

	/**
	 * Empty flag text before any '*' falls back to the default type's flag, e.g. a segment
	 * starting with "*" gets only that flag.
	 */
	private static Set<NodeFlag> extractAttribs(String text, BackupTreeNodeType defaultType) {
	    int pos;
	    if (text == null)
		return EnumSet.of(NodeFlag.getInstance(defaultType));
	    pos = text.indexOf('*');
	    if (pos >= 0)
		text = text.substring(0, pos);
	    if (text.length() == 0)
		return EnumSet.of(NodeFlag.getInstance(defaultType));
	    return NodeFlag.parse(text);
	}

	/**
	 * The text from the '*' on, star included, is passed to SelectionFlagSet.parse.
	 */
	private static SelectionFlagSet extractSelection(String text) {
	    if ((text == null) || (text.indexOf('*') < 0))
		return null;
	    return SelectionFlagSet.parse(text.substring(text.indexOf('*')));
	}

	public boolean isFile() {
	    return (type != null) && type.isFileOrFolder();
	}

	/**
	 * Uses the first constructor, so the node shares this element's attribute set and has a null
	 * id; the peer path and selection are applied afterwards.
	 */
	public BackupTreeNode createNode(BackupTreeNode parent) {
	    BackupTreeNode result = new BackupTreeNode(parent, type, name, attribs);
	    if (peerPath != null)
		result.setPeerPath(peerPath);
	    if (selection != null)
		result.setSelectionFlagSet(selection);
	    return result;
	}

	/**
	 * Debug form: type, optional '*' and selection, "::", then the name.
	 */
	@Override
	public String toString() {
	    String sel = (selection != null) ? ("*" + selection.stream()) : "";
	    return type + sel + "::" + name;
	}
    }

}
