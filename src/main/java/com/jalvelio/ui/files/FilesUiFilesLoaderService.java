/*
 * Turns tree entries into sorted lists of table entries by requesting each entry's node data. For
 * each entry it finds a root type, fetches the data, descends to the node that matches the entry's
 * path, and converts each child leaf into a FilesUiItem or FilesUiNode. A leaf is kept only if its
 * kind is allowed under that root type. The result pairs each entry with its list, in stream
 * order. Leaf error codes are mapped to the UI error enums of items and nodes.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.Pair;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.files.Leaf;
import com.jalvelio.dto.files.LeafItem;
import com.jalvelio.dto.files.LeafItemDeleted;
import com.jalvelio.dto.files.LeafLocalVolume;
import com.jalvelio.dto.files.LeafMount;
import com.jalvelio.dto.files.LeafNetworkVolume;
import com.jalvelio.dto.files.LeafNode;
import com.jalvelio.dto.files.LeafSpecialVolume;
import com.jalvelio.dto.files.LeafVisitor;
import com.jalvelio.dto.files.Node;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

class FilesUiFilesLoaderService {

    private final FilesUiImages images;

    FilesUiFilesLoaderService(FilesUiImages images) {
        this.images = images;
    }

    public List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> load(FilesUiFilesRequester requester, Stream<? extends FilesUiTreeEntry> entries) {
        List<Pair<FilesUiTreeEntry, List<FilesUiTableEntry>>> results = Lists.newArrayList();
        // Each entry leads to one requester call, in stream order. The stream is consumed and
        // cannot be reused.
        entries.forEach(entry -> {
            FilesUiNode.Type rootType = getRootType(entry);
            List<FilesUiTableEntry> loaded = load(requester, rootType, entry.getId(), entry.getPath(), entry.getStateModel());
            Pair<FilesUiTreeEntry, List<FilesUiTableEntry>> pair = Pair.of(entry, loaded);
            results.add(pair);
        });

        return results;
    }

    private FilesUiNode.Type getRootType(FilesUiTreeEntry entry) {
        // An AtomicReference serves as a mutable holder because the anonymous visitor cannot
        // assign a local variable.
        AtomicReference<FilesUiNode.Type> typeRef = new AtomicReference<>();
        entry.accept(new FilesUiTreeEntryVisitor() {
            @Override
            public void visit(FilesUiComputer computer) {
                // A computer's root type is LOCAL, so only local volumes are listed directly under
                // it.
                typeRef.set(FilesUiNode.Type.LOCAL);
            }

            @Override
            public void visit(FilesUiNetwork network) {
                typeRef.set(FilesUiNode.Type.NETWORK);
            }

            @Override
            public void visit(FilesUiNode node) {
                // A node below the top level filters by its own type, so nothing is listed under
                // a link.
                typeRef.set(node.getType());
            }
        });

        return typeRef.get();
    }

    private List<FilesUiTableEntry> load(FilesUiFilesRequester requester, FilesUiNode.Type rootType, OptionalInt id, TreePath nodePath, FilesUiSelectionStateModel stateModel) {
        // The requester returns data starting at the top. The loop follows getNode once per path
        // element, so a two-element path descends twice to reach the target node.
        Node component = requester.request(id, nodePath);
        // Descend once per path element to reach the target node.
        int n = nodePath.getElementCount();
        for (int i = 0; i < n; i++) {
            component = component.getNode();
        }

        List<FilesUiTableEntry> list = Lists.newArrayList();
        // Each leaf dispatches to the visit method for its concrete kind, and that method decides
        // whether the leaf is listed.
        for (Leaf leaf: component.getChildren()) {
            leaf.accept(new LeafVisitor() {
                public void visit(LeafItem item) {
                    // Items, folders and mounts are listed under every root type except LINK, so a
                    // link node expands to nothing.
                    if (rootType == FilesUiNode.Type.LINK) {
                        return;
                    }

                    list.add(load(stateModel, nodePath, item));
                }

                public void visit(LeafNode node) {
                    if (rootType == FilesUiNode.Type.LINK) {
                        return;
                    }

                    list.add(load(stateModel, nodePath, node));
                }

                public void visit(LeafMount node) {
                    if (rootType == FilesUiNode.Type.LINK) {
                        return;
                    }

                    list.add(load(stateModel, nodePath, node));
                }

                public void visit(LeafLocalVolume volume) {
                    // Volumes appear only under a matching root type. A computer lists only local
                    // volumes, and a folder, whose root type is FOLDER, lists none of the three
                    // volume kinds.
                    if (rootType != FilesUiNode.Type.LOCAL) {
                        return;
                    }

                    list.add(load(stateModel, nodePath, volume));
                }

                public void visit(LeafSpecialVolume special) {
                    if (rootType != FilesUiNode.Type.SPECIAL) {
                        return;
                    }

                    list.add(load(stateModel, nodePath, special));
                }

                public void visit(LeafNetworkVolume network) {
                    if (rootType != FilesUiNode.Type.NETWORK) {
                        return;
                    }

                    list.add(load(stateModel, nodePath, network));
                }

                public void visit(LeafItemDeleted deleted) {
                    // An item deleted from the backup holds nothing to select, so it is not
                    // listed.
                }
            });
        }
        // Sorting with FilesUiSelectionService::compareTableEntries fixes the order that the
        // container later receives.
        Collections.sort(list, FilesUiSelectionService::compareTableEntries);

        return list;
    }

    /**
     * The item path is the parent path with the item name appended. The link flag chooses between
     * LINK and FILE.
     */
    private FilesUiItem load(FilesUiSelectionStateModel stateModel, TreePath parentPath, LeafItem item) {
        return new FilesUiItem(
                parentPath.append(item.getName()),
                item.getLastModified(),
                item.getSize(),
                stateModel,
                images,
                item.isLink() ? FilesUiItem.Type.LINK : FilesUiItem.Type.FILE,
                getItemError(item.getError()));
    }

    /**
     * Folders and links keep the backend id, so a later request for this node can pass it along
     * with its path.
     */
    private FilesUiNode load(FilesUiSelectionStateModel stateModel, TreePath parentPath, LeafNode node) {
        TreePath path = parentPath.append(node.getName());
        return new FilesUiNode(
                node.getId(),
                path,
                node.getLastModified(),
                stateModel,
                images,
                node.isLink() ? FilesUiNode.Type.LINK : FilesUiNode.Type.FOLDER,
                getNodeError(node.getError()));
    }

    /**
     * A mount has no id, so it is always requested by path alone.
     */
    private FilesUiNode load(FilesUiSelectionStateModel stateModel, TreePath parentPath, LeafMount node) {
        TreePath path = parentPath.append(node.getName());
        return new FilesUiNode(
                OptionalInt.empty(),
                path,
                node.getLastModified(),
                stateModel,
                images,
                FilesUiNode.Type.MOUNT,
                getNodeError(node.getError()));
    }

    /**
     * Volumes carry no id and a null last-modified value. The local, network and special variants
     * differ only in their node type.
     */
    private FilesUiNode load(FilesUiSelectionStateModel stateModel, TreePath parentPath, LeafLocalVolume node) {
        TreePath path = parentPath.append(node.getName());
        return new FilesUiNode(
                OptionalInt.empty(),
                path,
                null,
                stateModel,
                images,
                FilesUiNode.Type.LOCAL,
                getNodeError(node.getError()));
    }

    private FilesUiNode load(FilesUiSelectionStateModel stateModel, TreePath parentPath, LeafNetworkVolume node) {
        TreePath path = parentPath.append(node.getName());
        return new FilesUiNode(
                OptionalInt.empty(),
                path,
                null,
                stateModel,
                images,
                FilesUiNode.Type.NETWORK,
                getNodeError(node.getError()));
    }

    private FilesUiNode load(FilesUiSelectionStateModel stateModel, TreePath parentPath, LeafSpecialVolume node) {
        TreePath path = parentPath.append(node.getName());
        return new FilesUiNode(
                OptionalInt.empty(),
                path,
                null,
                stateModel,
                images,
                FilesUiNode.Type.SPECIAL,
                getNodeError(node.getError()));
    }

    /**
     * A null error maps to empty, as do constants not listed here. LOGICAL throws
     * IllegalStateException because an item may not carry that code.
     */
    private Optional<FilesUiItem.Error> getItemError(Leaf.Error error) {
        if (error == null) {
            return Optional.empty();
        }
        switch (error) {
            case OFFLINE:
                return Optional.of(FilesUiItem.Error.OFFLINE);
            case SCAN_ERROR:
                return Optional.of(FilesUiItem.Error.SCAN_ERROR);
            case META_ERROR:
                return Optional.of(FilesUiItem.Error.META_ERROR);
            case PROCESS_ERROR:
                return Optional.of(FilesUiItem.Error.PROCESS_ERROR);
            case PROCESS_FATAL:
                return Optional.of(FilesUiItem.Error.PROCESS_FATAL);
            case SERVER_FATAL:
                return Optional.of(FilesUiItem.Error.SERVER_FATAL);
            case LOGICAL:
                throw new IllegalStateException("logical item entry");
            default:
                return Optional.empty();
        }
    }

    /**
     * This mirrors the item mapping, except that LOGICAL maps to a node error instead of being
     * rejected.
     */
    private Optional<FilesUiNode.Error> getNodeError(Leaf.Error error) {
        if (error == null) {
            return Optional.empty();
        }
        switch (error) {
            case OFFLINE:
                return Optional.of(FilesUiNode.Error.OFFLINE);
            case SCAN_ERROR:
                return Optional.of(FilesUiNode.Error.SCAN_ERROR);
            case META_ERROR:
                return Optional.of(FilesUiNode.Error.META_ERROR);
            case PROCESS_ERROR:
                return Optional.of(FilesUiNode.Error.PROCESS_ERROR);
            case PROCESS_FATAL:
                return Optional.of(FilesUiNode.Error.PROCESS_FATAL);
            case SERVER_FATAL:
                return Optional.of(FilesUiNode.Error.SERVER_FATAL);
            case LOGICAL:
                return Optional.of(FilesUiNode.Error.LOGICAL);
            default:
                return Optional.empty();
        }
    }
}
