/*
 * Represents a file, folder or volume as a node in a selection tree, and builds child nodes by
 * listing the file system. Construction normalizes the node name relative to its parent and
 * derives flags (volume, file or folder, plus auto-expand) from the file. To produce children, the
 * code lists this node's file, or the file system roots when there is no file. Each entry is
 * filtered, turned into a node and matched against the current children. Selection rules from the
 * parent and from this node are merged so exclusive rules come before inclusive ones, then applied
 * to the listed children to decide which ones count as selected.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.AbstractSelectionRule;
import com.jalvelio.agentframework.selection.FileProxy;
import com.jalvelio.agentframework.selection.FileScanEvent;
import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.FileScanner;
import com.jalvelio.agentframework.selection.FileScannerI;
import com.jalvelio.agentframework.selection.FileScannerUtil;
import com.jalvelio.agentframework.selection.FileSelectionRule;
import com.jalvelio.agentframework.selection.NodeFlag;
import com.jalvelio.agentframework.selection.Selection;
import com.jalvelio.agentframework.selection.SelectionFlagSet;
import com.jalvelio.agentframework.selection.SelectionNode;
import com.jalvelio.agentframework.selection.SelectionRule;
import com.jalvelio.agentframework.selection.SelectionUtils;
import com.jalvelio.agentframework.selection.filters.CombinedFileFilter;
import com.jalvelio.agentframework.selection.filters.NativeFileFilter;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.invoke.constructs.IdentityTransform;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemNode
extends AbstractSelectionNode
implements FileProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemNode.class);

    /**
     * Shared factory that createFile and getFile use to build native File objects for node names.
     */
    protected static final NodeFactory factory = NodeFactory.getInstance();

    /**
     * Set by the File constructor; otherwise getFile resolves it lazily from the parent's file and
     * this node's name, then caches it here.
     */
    private File file;

    /**
     * For subclasses that supply flags directly; file stays null, so getFile derives it on first
     * use.
     */
    protected FileSystemNode(SelectionNode parent, String name, NodeFlag... nodeTypes) {
        super(parent, name, nodeTypes);
    }

    /**
     * Resolves filename against the parent's file when the parent is a FileSystemNode, otherwise
     * as a top-level path.
     */
    public FileSystemNode(SelectionNode parent, String filename) {
        this(parent, createFile(parent, filename));
    }

    public FileSystemNode(SelectionNode parent, File file) {
        // The name and flags are computed inside super(...), so they run before the absolute-path
        // check; a relative file still reaches the superclass before the exception.
        super(parent, normalizeName(parent, getFileName(file)), getNodeTypes(file, getDefaultAutoExpand(file.getAbsolutePath())));
        if (!file.isAbsolute()) {
            LOGGER.error("Absolute file path expected, but path was: " + file.getPath());
            throw new IllegalArgumentException("absolute path expected file");
        }
        this.file = file;
    }

    /**
     * Returns true only for "/" or the C: root. Paths longer than three characters return false at
     * once. "C:\" becomes "C:/" and matches, "c:" matches case-insensitively, and "D:/" does not.
     */
    protected static boolean getDefaultAutoExpand(String path) {
        if (path.length() > 3) {
            return false;
        }
        if (path.equals("/")) {
            return true;
        }
        path = path.replace('\\', '/');
        return path.equalsIgnoreCase("C:") || path.equalsIgnoreCase("C:/");
    }

    /**
     * The volume check comes first, so a volume root, which is also a directory, gets VOLUME
     * rather than FOLDER. Anything for which isDirectory is false, including a path that does not
     * exist, gets FILE.
     */
    protected static NodeFlag[] getNodeTypes(File file, boolean autoExpand) {
        NodeFlag type;
        if (FileUtils.isVolume(file.getAbsolutePath())) {
            type = NodeFlag.VOLUME;
        } else if (!file.isDirectory()) {
            type = NodeFlag.FILE;
        } else {
            type = NodeFlag.FOLDER;
        }

        return autoExpand ? new NodeFlag[] {type, NodeFlag.AUTO_EXPAND} : new NodeFlag[] {type};
    }

    protected static NodeFlag[] getNodeTypes(NodeFlag noteType, boolean autoExpand) {
        return autoExpand ? new NodeFlag[] {noteType, NodeFlag.AUTO_EXPAND} : new NodeFlag[] {noteType};
    }

    private static File createFile(SelectionNode parent, String name) {
        if (parent instanceof FileSystemNode) {
            File dir = ((FileSystemNode) parent).getFile();
            return factory.createNativeFile(dir, name, null);
        }
        return factory.createNativeFile(null, name, null);
    }

    /**
     * File.getName is empty for a root such as "/" or "C:\", so the whole path is used to give
     * roots a non-empty name.
     */
    private static String getFileName(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File argument is required");
        }
        String name = file.getName();
        if (name == null || name.length() <= 0) {
            return file.getPath();
        }
        return name;
    }


    /**
     * Under a FileSystemNode parent, the name becomes one slash-free segment: backslashes become
     * slashes where the separator is not '/', then leading and trailing slashes are stripped, so
     * "\docs\" gives "docs". Top-level names go through volume-name normalization instead.
     */
    private static String normalizeName(SelectionNode parent, String name) {
        if (parent instanceof FileSystemNode) {
            if (File.separatorChar != '/') {
                name = name.replaceAll("\\\\", "/");
            }
            while (name.startsWith("/")) {
                name = name.substring(1);
            }
            while (name.endsWith("/")) {
                name = name.substring(0, name.length()-1);
            }
        } else {
            name = FileUtils.normalizeVolumeName(name);
        }
        return name;
    }

    /**
     * Recursion reaches the topmost FileSystemNode ancestor first, so segments are appended
     * root-first. Each ancestor is followed by a slash unless its name already ends in one.
     * Example: "C:/", "Users", "a.txt" gives "C:/Users/a.txt", and root "/" with child "etc" gives
     * "/etc", not "//etc".
     */
    public static void buildQualifiedName(FileSystemNode node, StringBuilder result, boolean appendSeparator) {
        if (node == null) {
            return;
        }
        SelectionNode parent = node.getParent();
        if (parent instanceof FileSystemNode) {
            buildQualifiedName((FileSystemNode) parent, result, true);
        }
        String name = node.getName().replaceAll("\\\\", "/");
        result.append(name);
        if (appendSeparator && !name.endsWith("/")) {
            result.append("/");
        }
    }

    @Override
    public String getQualifiedName() {
        StringBuilder result = new StringBuilder();
        // Passes false so no separator follows this node's own name.
        buildQualifiedName(this, result, false);
        return result.toString();
    }

    @Override
    public SelectionNode getPeer(boolean addToBackupSet) {
        if (isVirtual()) {
            throw new IllegalStateException("Virtual nodes must overrride " + FileSystemNode.class.getName() + ".getPeer()");
        }
        if (!SelectionUtils.isVirtual(this)) {
            return this;
        }
        SelectionNode parent = getParent();
        if (parent == null) {
            return null;
        }
        SelectionNode ppeer = parent.getPeer(addToBackupSet);
        // If the parent's peer is the parent itself, there is no separate tree to look in.
        if (ppeer == null || ppeer == parent) {
            return null;
        }
        try {
            // The search path is the peer's own name followed by this node's name, starting at
            // index 0.
            return SelectionUtils.findSelectionNode(ppeer, new String[]{ppeer.getName(), this.getName()}, 0, true, addToBackupSet);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void scanAllChildren(final Operation<SelectionNode> operation) {
        File parent = getFile();
        // The children list is captured once before listing and shared by every batch callback.
        final List<SelectionNode> existing = getChildrenList();
        if (parent == null) {
            Itq.from(NativeFile.listRoots())
               .where(getFolderFilter(true))
               .select(getSelectionNodeTransform())
               .select(CopySelectionTransform.newTransform(existing))
               .perform(operation);
        } else if (parent instanceof FileScannerI) {
            FileScannerI scanner = (FileScannerI) parent;
            scanner.listFiles(null, new FileScanListener() {
                @Override
                public void filesScanned(FileScanEvent event) throws Exception {
                    Itq.from(event.getFiles())
                       .where(getFolderFilter(true))
                       .select(getSelectionNodeTransform())
                       .select(CopySelectionTransform.newTransform(existing))
                       .perform(operation);

                }
            }, 0);
        } else {
            Itq.from(parent.listFiles())
               .where(getFolderFilter(true))
               .select(getSelectionNodeTransform())
               .select(CopySelectionTransform.newTransform(existing))
               .perform(operation);
        }
    }

    @Override
    public Iterable<SelectionNode> scanAllChildren(FileScanListener listener, boolean addAsChildren) {
        File parent = getFile();
        final List<SelectionNode> existing = getChildrenList();
        if (parent == null) {
            return Itq.from(NativeFile.listRoots())
                      .where(getFolderFilter(true))
                      .select(getSelectionNodeTransform())
                      .select(CopySelectionTransform.newTransform(existing))
                      .select(getAddAsChildrenTransform(addAsChildren));
        }
        // The scanner runs to completion before getFiles is read, and the listener receives its
        // events. The roots branch above never uses the listener.
        FileScanner scanner = FileScannerUtil.createBatchFileScanner(parent, listener, 0);
        scanner.run();
        return Itq.from(scanner.getFiles())
                .where(getFolderFilter(true))
                .select(getSelectionNodeTransform())
                .select(CopySelectionTransform.newTransform(existing))
                .select(getAddAsChildrenTransform(addAsChildren));
    }

    /**
     * When addAsChildren is set, this returns a pass-through transform that adds each node to this
     * node's children; otherwise it returns the identity.
     */
    private Transform<SelectionNode, SelectionNode> getAddAsChildrenTransform(boolean addAsChildren) {
        if (addAsChildren) {
            return new Transform<SelectionNode, SelectionNode>() {
                @Override
                public SelectionNode transform(SelectionNode input) {
                    addChildren(input);
                    return input;
                }
            };
        }
        return IdentityTransform.identity();
    }

    protected boolean containsInclusiveRule(List<SelectionRule> rules) {
        if (rules == null || rules.size() == 0) {
            return false;
        }
        for (SelectionRule rule : rules) {
            if (rule.getSelectionFlags().contains(NodeFlag.INCLUDED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A folder scan is needed when some rule is inclusive, INCLUDE_ALL_FOLDERS is not already
     * present, and this node is not a volume. A null or empty list never needs one.
     */
    protected boolean requiresSubFoldersScan(List<SelectionRule> rules) {
        if (rules == null || rules.size() == 0) {
            return false;
        }

        return containsInclusiveRule(rules) && ! rules.contains(INCLUDE_ALL_FOLDERS) && ! isVolume();
    }

    @Override
    public List<SelectionRule> getAllRules() {
        List<SelectionRule> parentRules = super.getAllRules();
        List<SelectionRule> nodeRules = getNodeRules();

        if (parentRules != null && parentRules.size() == 0) {
            parentRules = null;
        }
        if (nodeRules != null && nodeRules.size() == 0) {
            nodeRules = null;
        }
        if (parentRules == null && nodeRules == null) {
            return null;
        }

        boolean parentRequiresFoldeScan = requiresSubFoldersScan(parentRules);
        boolean nodeRequiresFoldeScan = requiresSubFoldersScan(nodeRules);

        if (parentRequiresFoldeScan == false && nodeRequiresFoldeScan == false) {
            if (nodeRules == null || parentRules == null) {
                return nodeRules != null ? nodeRules : parentRules;
            }
        }

        int count = (parentRules != null ? parentRules.size() : 0) +
                    (nodeRules != null ? nodeRules.size() : 0);
        // The extra slot leaves room for INCLUDE_ALL_FOLDERS.
        List<SelectionRule> result = new ArrayList<SelectionRule>(count + 1);

        // exclusive rules go first, inclusive rules after them
        if (parentRules != null) {
            for (SelectionRule r : parentRules) {
                if (r.getSelectionFlags().contains(NodeFlag.EXCLUDED)) {
                    result.add(r);
                }
            }
        }
        if (nodeRules != null) {
            for (SelectionRule r : nodeRules) {
                if (r.getSelectionFlags().contains(NodeFlag.EXCLUDED)) {
                    result.add(r);
                }
            }
        }
        if (parentRules != null) {
            for (SelectionRule r : parentRules) {
                if (r.getSelectionFlags().contains(NodeFlag.INCLUDED)) {
                    result.add(r);
                }
            }
        }
        if (nodeRules != null) {
            for (SelectionRule r : nodeRules) {
                if (r.getSelectionFlags().contains(NodeFlag.INCLUDED)) {
                    result.add(r);
                }
            }
        }
        // Appended last, because apply stops at the first rule that answers, so the regular rules
        // decide first.
        if (parentRequiresFoldeScan || nodeRequiresFoldeScan) {
            result.add(INCLUDE_ALL_FOLDERS);
        }

        return result;
    }

    /**
     * Collects the filters of inclusive FileSelectionRules into one CombinedFileFilter. If any
     * such filter is not a NativeFileFilter, it returns null, which means no pre-filtering. With
     * no inclusive file rules, the combined filter wraps an empty array.
     */
    protected FileFilter getInclusiveFileFilter(List<SelectionRule> rules) {
        if (rules == null || rules.size() == 0) {
            return null;
        }
        List<NativeFileFilter> result = new ArrayList<NativeFileFilter>(rules.size());
        for (SelectionRule rule : rules) {
            if (rule instanceof FileSelectionRule && rule.getSelectionFlags().contains(NodeFlag.INCLUDED)) {
                FileFilter filter = ((FileSelectionRule) rule).getFileFilter();
                if (!(filter instanceof NativeFileFilter)) {
                    return null;
                }
                result.add((NativeFileFilter) filter);
            }
        }
        return new CombinedFileFilter(result.toArray(new NativeFileFilter[result.size()]));
    }

    @Override
    protected List<SelectionNode> apply(List<SelectionRule> rules, List<SelectionNode> nodes) {
        if (rules == null || rules.size() == 0) {
            return nodes;
        }

        if (nodes == null || nodes.size() == 0) {
            return nodes;
        }

        List<SelectionNode> result = new ArrayList<SelectionNode>(nodes.size());
        for (SelectionNode node : nodes) {
            if (!(node instanceof FileSystemNode)) {
               continue;
            }
            Selection sel = node.getSelection();
            if (sel != null && sel.included()) {
                result.add(node);
                continue;
            }
            for (SelectionRule rule : rules) {
                Set<NodeFlag> selected = rule.apply(node);
                if (selected != null) {
                    if (selected != null && selected.contains(NodeFlag.INCLUDED)) {
                        result.add(node);
                    }
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Drops non-FileSystemNode entries and nodes in any of the five excluded states below. A node
     * with no selection is kept only if its file is a directory.
     */
    private List<SelectionNode> includedOnly(List<SelectionNode> nodes) {
        if (nodes == null || nodes.size() == 0) {
            return nodes;
        }
        ArrayList<SelectionNode> result = new ArrayList<SelectionNode>(nodes.size());
        for (SelectionNode node : nodes) {
            if (!(node instanceof FileSystemNode)) {
               continue;
            }
            Selection sel = node.getSelection();
            if (sel != null) {
                switch (sel) {
                    case EXCLUDED_BY_USER:
                    case EXCLUDED_BY_ADMINISTRATOR:
                    case EXCLUDED_BY_PROFILING:
                    case FOLDER_ALL_EXCLUDED_BY_USER:
                    case FOLDER_EXCLUDED_BY_PROFILING:
                        continue;
                    default:
                        result.add(node);
                }
            } else {
                if (((FileSystemNode)node).getFile().isDirectory()) {
                    result.add(node);
                }
            }
        }
        result.trimToSize();
        return result;
    }

    @Override
    public List<SelectionNode> scanSelectedChildren(FileScanListener listener) {
        SelectionFlagSet tmp = getSelectionFlagSets();
        Set<NodeFlag> sel = tmp != null ? tmp.getNodeFlags() : null;
        // An empty flag set is treated the same as no flags.
        if (sel != null && sel.size() == 0) {
            sel = null;
        }

        List<SelectionRule> rules = getAllRules();
        boolean containsInclusiveRule = containsInclusiveRule(rules);
        if (sel == null) {
            if (! containsInclusiveRule) {
                return includedOnly(getChildrenList());
            }
        } else {
            if (sel.contains(NodeFlag.EXCLUDED) && ! sel.contains(NodeFlag.INCLUDED)) {
                return null;
            }
        }

        File parent = getFile();
        // With no file, nothing can be listed directly, so this falls back to the existing
        // children.
        if (parent == null) {
            return includedOnly(getChildrenList());
        }

        // May be null; java.io.File.listFiles treats a null filter as accepting every entry.
        FileFilter filter = getInclusiveFileFilter(rules);
        if (parent instanceof NativeFile) {
            List<SelectionNode> result = Itq.from(parent.listFiles(filter))
                                            .where(getFolderFilter(containsInclusiveRule))
                                            .select(getSelectionNodeTransform())
                                            .toList();
            return apply(rules, result);
        } else {
            List<SelectionNode> result = Itq.from(parent.listFiles())
                                            .where(getFolderFilter(containsInclusiveRule))
                                            .select(getSelectionNodeTransform())
                                            .toList();
            result = apply(rules, result);
            if (listener != null) {
                List<File> files = new ArrayList<File>(result.size());
                for (SelectionNode node : result) {
                    if (node instanceof FileSystemNode) {
                        files.add( ((FileSystemNode) node).getFile() );
                    }
                }
                // A failing listener is only logged, so the result is still added as children and
                // returned.
                try {
                    listener.filesScanned(new FileScanEvent(this, parent, true, files));
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            addChildren(result);
            return result;
        }
    }

    @Override
    public SelectionNode createChild(String name) {
        FileSystemNode result = NodeFactory.getInstance().createFileSystemNode(this, name);
        if (result.getFile().isDirectory()) {
            result.getAttributes().add(NodeFlag.FOLDER);
        } else {
            result.getAttributes().add(NodeFlag.FILE);
        }
        return result;
    }

    @Override
    public SelectionNode createChild(String name, Object dataObject) {
        if (dataObject == null) {
            return createChild(name);
        }
        if (!(dataObject instanceof File)) {
            throw new IllegalArgumentException("dataObject should be an instance of file");
        }
        return createChild(name);
    }

    @Override
    public File getFile() {
        String nm = getName();
        if (nm == null) {
            return null;
        }
        if (file == null) {
            SelectionNode p = getParent();
            File folder = p instanceof FileSystemNode ? ((FileSystemNode) p).getFile() : null;
            file = folder != null ? factory.createNativeFile(folder, nm, null)
                                  : factory.createNativeFile(null, nm, null);
        }

        return file;
    }

    /**
     * On volume-based systems the name is checked as a volume name; elsewhere only "/" counts as a
     * volume.
     */
    public boolean isVolume() {
        if (OperatingSystem.isVolumeBased()) {
            return FileUtils.isVolume(getName());
        }

        return getName().equals("/");
    }

    @Override
    public boolean cleanup() {
        boolean result = super.cleanup();
        return isVolume()
                ? false
                : result;
    }

    /**
     * A shared rule that includes any FileSystemNode whose file is a directory and answers null
     * for everything else, so other nodes fall through in apply. Equality is by identity with a
     * fixed hash, so List.contains in requiresSubFoldersScan matches only this instance.
     */
    protected static final SelectionRule INCLUDE_ALL_FOLDERS = new AbstractSelectionRule() {
        @Override
        public Set<NodeFlag> apply(SelectionNode node) {
            if (!(node instanceof FileSystemNode)) {
                return null;
            }
            if (((FileSystemNode) node).getFile().isDirectory()) {
                return EnumSet.of(NodeFlag.INCLUDED, NodeFlag.INCLUDED);
            }
            return null;
        }
        @Override public Set<NodeFlag> getSelectionFlags() { return EnumSet.of(NodeFlag.INCLUDED, NodeFlag.INCLUDED); }
        @Override public String getCustomRule() { return null; }
        @Override public String getDefinition() { return "*"; }
        @Override public String getName() { return "All folders"; }
        @Override public int getPriority() { return 1000; }
        @Override public boolean isHidden() { return true; }
        @Override public int hashCode() { return -1234; }
        @Override public boolean equals(Object ref) { return ref == FileSystemNode.INCLUDE_ALL_FOLDERS; }
        @Override public String toString() { return "Include all folders"; }
    };
}
