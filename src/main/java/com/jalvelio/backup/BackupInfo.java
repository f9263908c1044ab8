/*
 * Holds a backup that has been opened, with its key, layout, mount table, descriptor, payloads and
 * metadata input, and answers lookups against them. Mount queries map a tree path either to the
 * mount that covers it or to the mount id registered for exactly that path. VSS queries wrap the
 * metadata input in an adapter rooted at the tree path "vss". They read writer metadata, the
 * backup components document and the tree model through the storage service, and the tree model is
 * cached after its first load.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.meta.VssMetaInputAdapter;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.security.SecureKey;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssMetaInput;
import com.jalvelio.vss.VssMetaInputStorageService;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class BackupInfo {

    private final StringResource strRes;
    private final SecureKey backupKey;
    private final LayoutInfo layoutInfo;
    private final ImmutableList<MountEntry> mounts;
    private final BackupDescriptor descriptor;
    private final Payloads payloads;

    private final VssMetaInputStorageService vssMetaInputStorageService;
    private final MetaInput metaInput;
    private final TreePathFactory treePathFactory;
    /**
     * Filled lazily by getVssTreeModel and null until the first load that returns a model.
     */
    private VssTreeModel vssTreeModel;

    public BackupInfo(
            final StringResource strRes,
            final TreePathFactory treePathFactory,
            final VolumeShadowCopyService volumeShadowCopyService,
            final SecureKey backupKey,
            final LayoutInfo layoutInfo,
            final ImmutableList<MountEntry> mounts,
            final BackupDescriptor descriptor,
            final Payloads payloads,
            final MetaInput metaInput,
            final VssMetaInputStorageService vssMetaInputStorageService) {
        Preconditions.checkNotNull(treePathFactory, "treePathFactory");
        Preconditions.checkNotNull(volumeShadowCopyService, "volumeShadowCopyService");
        Preconditions.checkNotNull(backupKey, "backupKey");
        Preconditions.checkNotNull(layoutInfo, "layoutInfo");
        Preconditions.checkNotNull(mounts, "mounts");
        Preconditions.checkNotNull(descriptor, "descriptor");
        Preconditions.checkNotNull(strRes, "strRes");
        Preconditions.checkNotNull(payloads, "payloads");
        Preconditions.checkNotNull(metaInput, "metaInput");
        this.treePathFactory = treePathFactory;
        this.backupKey = backupKey;
        this.layoutInfo = layoutInfo;
        this.mounts = mounts;
        this.descriptor = descriptor;
        this.strRes = strRes;
        this.payloads = payloads;
        this.vssMetaInputStorageService = vssMetaInputStorageService;
        this.metaInput = metaInput;
    }

    public SecureKey getBackupKey() {
        return backupKey;
    }

    public LayoutInfo getLayoutInfo() {
        return layoutInfo;
    }

    public Layout getLayout() {
        return layoutInfo.getLayout();
    }

    public BackupDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * The list is immutable, so callers can hand it on without the mount table changing under this
     * object.
     */
    public ImmutableList<MountEntry> getMounts() {
        return mounts;
    }

    /**
     * Returns the mount whose path equals the given path or is an ancestor of it, preferring the
     * deepest one. For example, with mounts at a (one element) and a/b (two elements), the path
     * a/b/c gets a/b, a/x gets a, and x gets empty.
     */
    public Optional<MountEntry> getClosestMountForPath(final TreePath path) {
        Preconditions.checkNotNull(path, "path");
        MountEntry mountEntry = null;
        for (final MountEntry mountInput : getMounts()) {
            final TreePath mountPath = mountInput.getPath();
            if ((mountPath.isAncestorOf(path))
                    || (mountPath.equals(path))) {
                if (mountEntry == null) {
                    mountEntry = mountInput;
                } else {
                    // The comparison is strict, so among matches of equal depth the one earliest
                    // in the mount list is kept.
                    if (mountEntry.getPath().getElementCount() < mountPath.getElementCount()) {
                        mountEntry = mountInput;
                    }
                }
            }
        }
        return Optional.ofNullable(mountEntry);
    }

    /**
     * Resolves the backup directory as the layout file's parent and builds a new
     * LocalBackupMountInput on each call, reading through FileService.INSTANCE; a layout path
     * without a parent throws.
     */
    public LocalBackupMountInput getMountInput(final UUID mountId) {
        final Path backupPath = layoutInfo.getLayoutPath().getParent();
        if (backupPath == null) {
            throw new PossibleNullPointerDereferenceException("backupPath");
        }
        return new LocalBackupMountInput(backupPath, mountId, FileService.INSTANCE);
    }

    /**
     * Payload locations are computed by Payloads from the layout on each call, not stored.
     */
    public ImmutableList<Path> getPayloadContainerPaths() {
        return payloads.getPayloadPaths(layoutInfo, strRes);
    }

    /**
     * Only an exact path match counts, unlike getClosestMountForPath; with duplicate paths, the
     * first mount in list order supplies the index id.
     */
    public Optional<UUID> getMountIdForPath(final TreePath path) {
        for (final MountEntry mount : mounts) {
            if (mount.getPath().equals(path)) {
                return Optional.of(mount.getIndexId());
            }
        }
        return Optional.empty();
    }

    private VssMetaInput getVssMetaInput() {
        // A new adapter is built on every call, so each VSS query reads from the metadata input
        // under the "vss" tree path.
        return new VssMetaInputAdapter(treePathFactory.create("vss"), metaInput);
    }

    /**
     * Both VSS documents are read through the storage service on every call; unlike the tree
     * model, they are not cached.
     */
    public List<String> getWriterMetadataDocuments() throws IOException {
        return vssMetaInputStorageService.loadWriterMetadataDocuments(getVssMetaInput());
    }

    public Optional<String> getBackupComponentsDocument() throws IOException {
        return vssMetaInputStorageService.loadBackupComponentsDocument(getVssMetaInput());
    }

    public VssTreeModel getVssTreeModel() throws IOException {
        // The cache has no synchronization, so concurrent first calls may each load the model. If
        // loading throws, the field stays null and the next call tries again; a null result from
        // the service is also reloaded each time.
        if (vssTreeModel == null) {
            vssTreeModel = vssMetaInputStorageService.getVssTreeModel(getVssMetaInput());
        }
        return vssTreeModel;
    }

    public MetaInput getMetaInput() {
        return metaInput;
    }

    /**
     * Return true if the passed object is "equal" (as per java.util.Object#equals) to this object.
     *
     * @param o the object to test against
     * @return true if the objects are the same java object, or of the same java class with equal
     * member variables other than the cached VSS tree model.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackupInfo that = (BackupInfo) o;

        // The null branches also cover the storage service, which the constructor does not check;
        // fields are compared in the same order that hashCode combines them.
        if (strRes != null ? !strRes.equals(that.strRes) : that.strRes != null) {
            return false;
        }
        if (backupKey != null ? !backupKey.equals(that.backupKey) : that.backupKey != null) {
            return false;
        }
        if (layoutInfo != null ? !layoutInfo.equals(that.layoutInfo) : that.layoutInfo != null) {
            return false;
        }
        if (mounts != null ? !mounts.equals(that.mounts) : that.mounts != null) {
            return false;
        }
        if (descriptor != null ? !descriptor.equals(that.descriptor) : that.descriptor != null) {
            return false;
        }
        if (payloads != null ? !payloads.equals(that.payloads) : that.payloads != null) {
            return false;
        }
        if (vssMetaInputStorageService != null ? !vssMetaInputStorageService.equals(that.vssMetaInputStorageService) : that.vssMetaInputStorageService != null) {
            return false;
        }
        if (metaInput != null ? !metaInput.equals(that.metaInput) : that.metaInput != null) {
            return false;
        }
        if (treePathFactory != null ? !treePathFactory.equals(that.treePathFactory) : that.treePathFactory != null) {
            return false;
        }
        return true;
    }

    /**
     * Generate a hash code for this object, as per {@link java.lang.Object#hashCode}
     *
     * @return int the hash code
     */
    @Override
    public int hashCode() {
        // Fields are chained in the same order that equals compares them. Each step is 31 times
        // the previous result plus the field's hash, and null fields add 0. For example, with
        // hashes 1 and 2 for the first two fields and every other field null, the result is
        // (31·1+2)·31⁷. The cached VSS tree model is not part of the hash.
        int result = (strRes != null ? strRes.hashCode() : 0);
        result = 31 * result + (backupKey != null ? backupKey.hashCode() : 0);
        result = 31 * result + (layoutInfo != null ? layoutInfo.hashCode() : 0);
        result = 31 * result + (mounts != null ? mounts.hashCode() : 0);
        result = 31 * result + (descriptor != null ? descriptor.hashCode() : 0);
        result = 31 * result + (payloads != null ? payloads.hashCode() : 0);
        result = 31 * result + (vssMetaInputStorageService != null ? vssMetaInputStorageService.hashCode() : 0);
        result = 31 * result + (metaInput != null ? metaInput.hashCode() : 0);
        result = 31 * result + (treePathFactory != null ? treePathFactory.hashCode() : 0);
        return result;
    }
}
