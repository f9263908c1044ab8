/*
 * Lists one level of a backup's file tree for a browse request. listFilesInBackup finds the backup
 * from the request and credentials, then either lists the volume roots (empty path) or builds a
 * chain of Nodes down the requested path and fills the last one's children. Children come from the
 * mount's encrypted index, each entry turned into a Leaf by ExportIndexEntryVisitor, and from
 * logical placeholders for segments that only lead to deeper mounts. The caller's filter sees
 * every path before it is shown, and a rejected prefix ends the listing early.
 */
package com.jalvelio.agentservice.backup.browse.files;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.agentservice.backup.browse.BackupNotFoundException;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.deletions.DeletionItemCheckerFactory;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.disk.ExtraDataKeys;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.win32.BasicFileAttributeData;
import com.jalvelio.dto.files.BackupFilesRequest;
import com.jalvelio.dto.files.FilesResponse;
import com.jalvelio.dto.files.Leaf;
import com.jalvelio.dto.files.LeafItem;
import com.jalvelio.dto.files.LeafItemDeleted;
import com.jalvelio.dto.files.LeafItemMalware;
import com.jalvelio.dto.files.LeafLocalVolume;
import com.jalvelio.dto.files.LeafNetworkVolume;
import com.jalvelio.dto.files.LeafNode;
import com.jalvelio.dto.files.LeafSpecialVolume;
import com.jalvelio.dto.files.Node;
import com.jalvelio.index.CommonIndexEntryVisitor;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEntryId;
import com.jalvelio.indexio.FullExtraMapReader;
import com.jalvelio.indexio.IndexEntryReader;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexRandomReader;
import com.jalvelio.indexio.RandomAccessIndexDataInput;
import com.jalvelio.layout.MalwareEntry;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.malware.MalwareItemChecker;
import com.jalvelio.malware.MalwareItemCheckerFactory;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class BackupFilesService {

    private final SecurityServiceProvider securityServiceProvider;
    private final BackupFinder backupFinder;
    private final StorageSystemService storageSystemService;
    private final StringResource stringResource;

    public BackupFilesService(
            SecurityServiceProvider securityServiceProvider,
            BackupFinder backupFinder,
            StorageSystemService storageSystemService,
            StringResource stringResource) {
        this.securityServiceProvider = securityServiceProvider;
        this.backupFinder = backupFinder;
        this.storageSystemService = storageSystemService;
        this.stringResource = stringResource;
    }

    /**
     * Builds a BackupDescriptor from the request's type and path plus the given date, and looks
     * the backup up with the account's key; an empty lookup throws BackupNotFoundException, which
     * becomes a 404. An empty request path asks for the volume roots; any other path is listed by
     * listFiles.
     */
    public FilesResponse listFilesInBackup(AccountCredentials credentials, SettingStore settingStore, Instant backupDate,
                                           BackupFilesRequest backupFilesRequest,
                                           Predicate<TreePath> filter) throws IOException {

        // TaskDto translates the request's backup type into the platform type that
        // BackupDescriptor takes.
        StoragePlatformBackupType backupType = TaskDto.toBackupType(backupFilesRequest.getBackupType());
        BackupDescriptor descriptor = new BackupDescriptor(backupType, backupFilesRequest.getBackupPath(), backupDate);

        // The key is parsed from its string form and handed to the finder along with the
        // descriptor and settings.
        SecureKey userKey = SecureKey.fromString(credentials.getEncryptionKey());
        BackupInfo backup = backupFinder
                .find(userKey, descriptor, settingStore, credentials)
                .orElseThrow(BackupNotFoundException::new);

        // A zero-length path means the top of the tree, so the response holds volumes rather than
        // folder contents.
        if (backupFilesRequest.getPath().length == 0) {
            return listRoots(backup, filter);
        }

        return listFiles(backupFilesRequest, backup, filter);
    }

    /**
     * Collects the direct children of parentPath that lie on the way to a mount below it, by
     * cutting each such mount path to one element more than the parent. E.g. parent /a (1 element)
     * with mounts /a/b/c and /a/b/d gives /a/b once, since the set drops the duplicate.
     */
    private Set<TreePath> getLogicalChildren(TreePath parentPath, BackupInfo backupInfo) {
        Set<TreePath> nodes = Sets.newHashSet();
        for (MountEntry mountEntry : backupInfo.getMounts()) {
            if (parentPath.isAncestorOf(mountEntry.getPath())) {
                nodes.add(mountEntry.getPath().subPath(0, parentPath.getElementCount() + 1));
            }
        }
        return nodes;
    }

    /**
     * Returns an unnamed root with one nested Node per requested segment, whose deepest Node holds
     * the listing: index entries from the mount first, then logical placeholders for deeper mounts
     * not already listed.
     */
    private FilesResponse listFiles(BackupFilesRequest backupFilesRequest, final BackupInfo backup,
                                    Predicate<TreePath> filter) throws IOException {
        TreePath nodePath = storageSystemService.getTreePathFactory().create(backupFilesRequest.getPath());

        // The mount is resolved from the full requested path and used only after the node chain is
        // built.
        Optional<MountEntry> mountEntryOptional = backup.getClosestMountForPath(nodePath);

        // Every return below wraps this root, so a rejected prefix still yields the part of the
        // chain built so far.
        Node rootNode = new Node(null, null, Lists.newArrayList());

        Node lastNode = rootNode;

        // A rejected full path returns before any node is built, leaving a bare root.
        if (!filter.test(nodePath))
            return new FilesResponse(rootNode);

        // Starts from an empty path and re-appends each segment so every prefix is filtered in
        // turn, e.g. a, then a/b, then a/b/c; the first rejected prefix returns the chain up to
        // the segment before it.
        TreePath entryPath = nodePath.empty();
        for (String name : backupFilesRequest.getPath()) {
            entryPath = entryPath.append(name);
            if (!filter.test(entryPath))
                return new FilesResponse(rootNode);
            Node node = new Node(name, null, Lists.newArrayList());
            lastNode.setNode(node);
            lastNode = node;
        }
        // The deepest node's own list, filled in place by both the index reader and the
        // placeholder loop below.
        List<Leaf> children = lastNode.getChildren();

        if (mountEntryOptional.isPresent()) {
             MountEntry mountEntry = mountEntryOptional.get();
            // The index is read only when the request carries a node id or the path is exactly the
            // mount point; a deeper path without an id gets logical children only.
            if (backupFilesRequest.getId().isPresent() || nodePath.equals(mountEntry.getPath())) {
                //Leaf is in an active volume. Whether it's a mount point itself or a real file in the mount point
                listMountEntryFiles(backup, mountEntry, backupFilesRequest.getId(), nodePath, filter, children);
            }
        }


        // Mounts below this path become placeholders unless an index entry of the same name
        // already covers them.
        Set<TreePath> logicalChildren = getLogicalChildren(nodePath, backup);

        // Removing names already listed keeps a mount point that the index returned from appearing
        // a second time.
        for (Leaf child : children) {
            logicalChildren.remove(nodePath.append(child.getName()));
        }

        for (TreePath logicalChild : logicalChildren) {
            if (!filter.test(logicalChild))
                continue;
            // Placeholder leaf: no id, not flagged as a link, no modified or accessed time, and
            // error LOGICAL.
            children.add(new LeafNode(OptionalInt.empty(), logicalChild.getName(), false,
                    OptionalLong.empty(), OptionalLong.empty(), Leaf.Error.LOGICAL));
        }

        return new FilesResponse(rootNode);
    }

    /**
     * Reads one directory level of the mount's index and appends a Leaf per entry that passes the
     * filter. The index channel is decrypted through a DataPackInputChannel with the backup key
     * and its chunk index, and it feeds IndexRandomReader together with the separate random-access
     * channel; try-with-resources closes all of them after the loop has drained the reader.
     */
    private void listMountEntryFiles(BackupInfo backup, MountEntry mountEntry, OptionalInt maybeId, TreePath nodePath,
                                     Predicate<TreePath> filter, List<Leaf> children) throws IOException {
        // The index streams belong to this mount alone, selected by its index id.
        BackupMountIndexInput mountInput = backup.getMountInput(mountEntry.getIndexId());

        // data pack signature of the index channel
        try (DecryptionService dSrv = securityServiceProvider.create();
             SeekableByteChannel indexChannel = mountInput.openIndexChannel();
             DataPackInputChannel idxChannel = new DataPackInputChannel(
                     IndexHeader.MAGIC, indexChannel, backup.getBackupKey(), dSrv, new ChunkIndex(
                mountInput.openIndexChunksChannel()));
             RandomAccessIndexDataInput idxDtInput = new RandomAccessIndexDataInput(
                     mountInput.openIndexRandomAccessIndexChannel());
             IndexRandomReader idxRandomReader = new IndexRandomReader(
                     new FullExtraMapReader(),
                     new RandomAccessIndexDataInput(idxChannel),
                     idxDtInput)) {


            // Id of the directory to list: the request's id when given, else 0 for the root path
            // and Integer.MIN_VALUE for any other path.
            NodeIndexEntryId node = new NodeIndexEntryId(
                    maybeId.orElseGet(() -> nodePath.isRoot() ? 0 : Integer.MIN_VALUE),
                    nodePath);

            // The reader is drained before the try block closes the channels beneath it.
            IndexEntryReader reader = idxRandomReader.list(node);


            IndexCommonEntry entry;
            // A listing yields only item, link and node entries, never markers.
            while ((entry = (IndexCommonEntry) reader.readEntry()) != null) {

                // Rejected entries are skipped; the rest are appended in the order the reader
                // returns them.
                if (!filter.test(entry.getPath()))
                    continue;

                // A fresh visitor per entry starts with a null child, and rebuilds the deletion
                // and malware checkers from the mount entry each time.
                ExportIndexEntryVisitor visitor = new ExportIndexEntryVisitor(backup, mountEntry);
                entry.accept(visitor);
                Leaf child = visitor.getChild();
                // If accept set no child, checkState throws IllegalStateException and the whole
                // listing fails.
                Preconditions.checkState(child != null, "index entry export failed");
                children.add(child);
            }
        }
    }

    /**
     * Lists the distinct roots of all mount paths. A root that is itself a mount carries no error;
     * a root that only leads to deeper mounts is marked LOGICAL. Network roots are tested first,
     * then special ones, and any other root becomes a local volume with no further fields.
     */
    private FilesResponse listRoots(BackupInfo backup, Predicate<TreePath> filter) {
        Set<TreePath> mounts = backup.getMounts().stream()
                .map(MountEntry::getPath)
                .collect(Collectors.toSet());

        Set<TreePath> roots = mounts.stream()
                .map(TreePath::getRoot)
                .collect(Collectors.toSet());

        ArrayList<Leaf> children = Lists.newArrayList();

        for (TreePath root : roots) {
            if (!filter.test(root))
                continue;
            // E.g. mounts X and X/a share root X, which is a mount, so no error; mounts X/a and
            // X/b alone give X marked LOGICAL.
            Leaf.Error error = mounts.contains(root) ? null : Leaf.Error.LOGICAL;
            if (NetworkPath.isNetworkPath(root.getName())) {
                children.add(new LeafNetworkVolume(root.getName(), error));
            } else if (SpecialPath.isSpecialPath(root.getName())) {
                children.add(new LeafSpecialVolume(root.getName(), error));
            } else {
                children.add(new LeafLocalVolume(root.getName(), null, null, error));
            }
        }

        return new FilesResponse(new Node(null, null, children));
    }


    /**
     * Carries the id and path of the directory to list into IndexRandomReader.list.
     */
    private static class NodeIndexEntryId implements IndexNodeEntryId {
        private final int id;
        private final TreePath path;

        private NodeIndexEntryId(int id, TreePath path) {
            this.id = id;
            this.path = path;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public TreePath getPath() {
            return path;
        }
    }

    /**
     * Turns one index entry into a Leaf by double dispatch: entry.accept calls the matching visit,
     * which stores the result in child for getChild to return. The deletion and malware checkers
     * are built once, from the mount entry given to the constructor.
     */
    private static class ExportIndexEntryVisitor implements CommonIndexEntryVisitor {

        private final BackupInfo backup;
        /**
         * Null until a visit method runs.
         */
        private Leaf child;
        private final DeletionItemChecker deletionItemChecker;
        private final MalwareItemChecker malwareItemChecker;

        ExportIndexEntryVisitor(BackupInfo backup, MountEntry mountEntry) {
            this.backup = backup;

            DeletionItemCheckerFactory deletionItemCheckerFactory = new DeletionItemCheckerFactory(mountEntry);
            deletionItemChecker = deletionItemCheckerFactory.create();

            MalwareItemCheckerFactory malwareItemCheckerFactory = new MalwareItemCheckerFactory(mountEntry);
            malwareItemChecker = malwareItemCheckerFactory.create();
        }

        Leaf getChild() {
            return child;
        }

        /**
         * The last access that a Windows scan records in the entry's basic file information; other
         * scans record none.
         */
        private static OptionalLong lastAccessed(IndexCommonEntry entry) {
            // Missing basic info yields an empty value rather than a zero time.
            ExtraData basicInfo = entry.getExtra().get(ExtraDataKeys.WIN32_FILE_BASIC_INFO);
            return basicInfo == null ? OptionalLong.empty()
                    : OptionalLong.of(new BasicFileAttributeData(basicInfo.getData()).getLastAccessTime());
        }

        @Override
        public void visit(IndexItemCommonEntry indexItemEntry) {
            // The thumbprint decides two things below: a NONE hash type hides the size (empty) and
            // turns a process error into PROCESS_FATAL.
            final Thumbprint thumbprint = indexItemEntry.getThumbprint();

            int itemId = indexItemEntry.getId();
            // Deletion takes precedence over malware: a deleted item becomes a LeafItemDeleted
            // with only its name and error, whatever its malware state.
            if (deletionItemChecker.isDeleted(itemId)) {
                child = new LeafItemDeleted(indexItemEntry.getName(), getError(indexItemEntry.getState(), thumbprint));
            } else {
                // An item is shown as malware only when the checker has a state for it and that
                // state is not CLEARED; a CLEARED or absent state falls through to a plain
                // LeafItem. The state's id is mapped to Leaf.MalwareEntryState through byId.
                if (malwareItemChecker.getState(itemId).isPresent() && !MalwareEntry.State.CLEARED.equals(malwareItemChecker.getState(itemId).get()))
                    child = new LeafItemMalware(indexItemEntry.getName(),
                        false,
                        thumbprint.getHash().getType() == HashType.NONE ? OptionalLong.empty() : OptionalLong.of(thumbprint.getSize()),
                        OptionalLong.of(indexItemEntry.getLastModified()),
                        lastAccessed(indexItemEntry),
                        getState(indexItemEntry.getState()),
                        getError(indexItemEntry.getState(), thumbprint), Leaf.MalwareEntryState.byId(malwareItemChecker.getState(itemId).get().getId()));
                else
                    child = new LeafItem(indexItemEntry.getName(),
                        false,
                        thumbprint.getHash().getType() == HashType.NONE ? OptionalLong.empty() : OptionalLong.of(thumbprint.getSize()),
                        OptionalLong.of(indexItemEntry.getLastModified()),
                        lastAccessed(indexItemEntry),
                        getState(indexItemEntry.getState()),
                        getError(indexItemEntry.getState(), thumbprint));
            }
        }

        @Override
        public void visit(IndexLinkCommonEntry indexLinkEntry) {
            // A link whose path is exactly a mount path is shown as a browsable node, not flagged
            // as a link, with id Integer.MIN_VALUE, the same value listMountEntryFiles falls back
            // to for a non-root path without an id.
            Optional<MountEntry> closestMountForPath = backup.getClosestMountForPath(indexLinkEntry.getPath());
            if (closestMountForPath.isPresent() && closestMountForPath.get().getPath().equals(indexLinkEntry.getPath())) {
                child = new LeafNode(OptionalInt.of(Integer.MIN_VALUE), indexLinkEntry.getName(), false,
                        OptionalLong.of(indexLinkEntry.getLastModified()),
                        lastAccessed(indexLinkEntry),
                        getError(indexLinkEntry.getState(), Thumbprint.NONE));

            } else
                // Common entry doesn't have the size of the linked file/dir
                switch (indexLinkEntry.getType()) {
                    // Other links keep the link flag set; a node link carries no id and an item
                    // link no size.
                    case NODE:
                        child = new LeafNode(OptionalInt.empty(), indexLinkEntry.getName(), true,
                                OptionalLong.of(indexLinkEntry.getLastModified()),
                                lastAccessed(indexLinkEntry),
                                getError(indexLinkEntry.getState(), Thumbprint.NONE));
                        break;
                    case ITEM:
                        child = new LeafItem(indexLinkEntry.getName(), true, OptionalLong.empty(),
                                OptionalLong.of(indexLinkEntry.getLastModified()),
                                lastAccessed(indexLinkEntry),
                                getState(indexLinkEntry.getState()),
                                getError(indexLinkEntry.getState(), Thumbprint.NONE));
                        break;
                    default:
                        // Any other link type aborts the listing with an AssertionError.
                        throw new AssertionError("Unimplemented link type " + indexLinkEntry.getType());
                }

        }

        @Override
        public void visit(IndexNodeCommonEntry indexNodeEntry) {
            // Directories carry their own index id, and no size is given for them.
            child = new LeafNode(OptionalInt.of(indexNodeEntry.getId()), indexNodeEntry.getName(), false,
                    OptionalLong.of(indexNodeEntry.getLastModified()),
                    lastAccessed(indexNodeEntry),
                    getError(indexNodeEntry.getState(), Thumbprint.NONE));
        }

        /**
         * Maps an index state to the Leaf change state. The index keeps new and changed data
         * alike as CHANGED, so no entry is reported ADDED. A scan error keeps the previous entry
         * as it was (UNCHANGED); a process error comes from changed data (DATA_CHANGED). A meta
         * error does not tell which change preceded it, so it and SERVER_ERROR give null.
         */
        @Nullable
        private Leaf.State getState(IndexEntryState indexEntryState) {
            Leaf.State state;
            switch (indexEntryState) {
                case REST:
                case SCAN_ERROR:
                    state = Leaf.State.UNCHANGED;
                    break;
                case META:
                    state = Leaf.State.META_CHANGED;
                    break;
                case CHANGED:
                case PROCESS_ERROR:
                    state = Leaf.State.DATA_CHANGED;
                    break;
                // States without a case here get null, whereas getError rejects any state it does
                // not name.
                default:
                    state = null;
            }
            return state;
        }

        /**
         * Gives the error part of the same states; the three plain states have none. A process
         * error becomes PROCESS_FATAL when the thumbprint has no hash. Unknown states throw
         * IllegalStateException, which aborts the whole listing.
         */
        @Nullable
        private Leaf.Error getError(IndexEntryState indexEntryState, Thumbprint thumbprint) {
            switch (indexEntryState) {
                case REST:
                case META:
                case CHANGED:
                    return null;
                case SCAN_ERROR:
                    return Leaf.Error.SCAN_ERROR;
                case META_ERROR:
                    return Leaf.Error.META_ERROR;
                case PROCESS_ERROR:
                    if (thumbprint.getHash().getType() == HashType.NONE)
                        return Leaf.Error.PROCESS_FATAL;
                    else
                        return Leaf.Error.PROCESS_ERROR;
                // A server error is always reported as fatal, whatever the thumbprint.
                case SERVER_ERROR:
                    return Leaf.Error.SERVER_FATAL;
                default:
                    throw new IllegalStateException("unknown entry state: " + indexEntryState);
            }
        }
    }
}
