/*
 * Serves local-disk backup selection as a feature that is always supported and enabled. It counts
 * as empty when the local selection model has no inclusion roots. buildModel browses the disk. An
 * empty path yields the root volumes, followed by offline ones still referenced by the selection.
 * Any other path is resolved through the storage system and delegated to FilesService. Remember
 * operations are rejected, and forget operations go to the backup set's local selectable feature
 * service.
 */
package com.jalvelio.service.local;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.SpecialPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.dto.local.LocalTransferModel;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.MutableFeatureService;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.files.FilesService;
import com.jalvelio.service.files.StorageSystemFactory;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.Leaf;
import com.jalvelio.service.files.model.LeafLocalVolume;
import com.jalvelio.service.files.model.LeafSpecialVolume;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalFeatureService implements Feature, MutableFeatureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalFeatureService.class);

    private final BackupSetService backupSetService;
    private final StorageSystemFactory storageSystemFactory;
    private final StringResource strRes;
    private final IssueHandler issueHandler;
    private final FilesService filesService;

    @Autowired
    public LocalFeatureService(BackupSetService backupSetService, StorageSystemFactory storageSystemFactory, StringResource strRes) {
        this.backupSetService = backupSetService;
        this.storageSystemFactory = storageSystemFactory;
        this.strRes = strRes;
        // Issues are logged with the localized strings and this class's logger.
        issueHandler = issue -> issue.logIssue(strRes, LOGGER);
        this.filesService = new FilesService(strRes);
    }


    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        return isEnabled();
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isEmpty(SettingStore store) {
        // The SettingStore is ignored; only the local selection model's inclusion roots decide.
        return !backupSetService.getLocalSelectionModel(false).hasInclusionRoots();
    }

    public LocalTransferModel getTransferModel(boolean refresh) {
        BasicSelectionModel model = backupSetService.getLocalSelectionModel(refresh);
        // The selection model is serialized with SelectionIO.save into the transfer model.
        return new LocalTransferModel(SelectionIO.save(model));
    }

    public FilesModel buildModel(String[] requestedPath) {
        StorageSystem storageSystem = storageSystemFactory.getStorageSystem();
        SelectionModel selectionModel = backupSetService.getLocalSelectionModel(false);
        // A zero-length path means the top level, so volumes are listed instead of resolving a
        // tree path.
        if (requestedPath.length == 0) {
            return getRoots(storageSystem, selectionModel);
        }

        TreePath targetPath = storageSystem.getTreePathFactory().create(requestedPath);
        return filesService.getFiles(storageSystem, selectionModel, targetPath);
    }

    private FilesModel getRoots(StorageSystem storageSystem, SelectionModel selectionModel) {
        Iterable<Volume> volumes = storageSystem.listVolumes();
        List<Leaf> roots = Lists.newArrayList();

        for (Volume volume : volumes) {
            for (TreePath mountPoint : volume.getMountPoints()) {
                // Only root mount points become leaves; a volume with two root mount points yields
                // two leaves.
                if (mountPoint.isRoot()) {

                    try {
                        // checkState throws IllegalStateException, which the IOException catch
                        // below does not handle, so a network root propagates out of buildModel
                        // instead of being skipped.
                        Preconditions.checkState(!NetworkPath.isNetworkPath(mountPoint), "network paths not supported");

                        TreeEntrySystem volumeEntrySystem = storageSystem.getVolumeEntrySystem(volume, mountPoint);
                        ScanEntry entry = volumeEntrySystem.locate(mountPoint);
                        // With no recorded selection state, the leaf gets a null selection.
                        NodeSelection selection = selectionModel.getSelectionState(new SelectionNode(entry.getPath())).orElse(null);

                        if (SpecialPath.isSpecialPath(mountPoint.getName())) {
                            roots.add(new LeafSpecialVolume(entry.getName(), selection));
                        } else {
                            roots.add(new LeafLocalVolume(entry.getName(), selection));
                        }

                    } catch (IOException e) {
                        // An IOException skips just this mount point, and listing continues with
                        // the rest.
                        LOGGER.error(strRes.getString("could.not.get.entry.for.mount.point.0"), mountPoint.getFullPath(File.separator), e);
                    }
                }
            }
        }

        // Offline volumes are appended after all online roots.
        addOfflineVolumes(selectionModel, roots, volumes);

        // The empty String array marks this model as the top-level path.
        return new FilesModel(new String[0], selectionModel, roots);
    }

    /**
     * For each inclusion root, the root of its path is compared with every root mount point of the
     * listed volumes. When none match, an OFFLINE leaf is added. The volumes Iterable is walked
     * again once per inclusion root, so it must support repeated iteration.
     */
    private void addOfflineVolumes(SelectionModel selectionModel, List<Leaf> children, Iterable<Volume> volumes) {
        Set<TreePath> offlineVolumes = Sets.newHashSet();
        Iterable<InclusionEntry> inclusionRoots = selectionModel.listInclusionRoots();
        for (InclusionEntry root : inclusionRoots) {
            boolean offline = true;
            TreePath mountPoint = root.getPath().getRoot();
            for (Volume volume : volumes) {
                for (TreePath volumeMountPoint : volume.getMountPoints()) {
                    if (volumeMountPoint.isRoot() && volumeMountPoint.equals(mountPoint))
                        offline = false;
                }
            }
            // The set keeps one leaf per missing root, e.g. inclusions E:\docs and E:\music on an
            // absent E: give a single E: leaf.
            if (offline && !offlineVolumes.contains(mountPoint)) {
                offlineVolumes.add(mountPoint);
                String mountPointName = mountPoint.getName();
                NodeSelection selection = selectionModel.getSelectionState(new SelectionNode(mountPoint)).orElse(null);
                if (SpecialPath.isSpecialPath(mountPointName)) {
                    children.add(new LeafSpecialVolume(mountPointName, selection, Leaf.Error.OFFLINE));
                } else
                    {
                    children.add(new LeafLocalVolume(mountPointName, selection, Leaf.Error.OFFLINE));
                    }
            }
        }
    }

    @Override
    public void rememberNode(TreePath treePath) throws IOException {
        // Remembering is not supported here; both remember methods always throw.
        throw new UnsupportedOperationException("remember node unsupported");
    }

    @Override
    public void rememberItem(TreePath treePath) throws IOException {
        throw new UnsupportedOperationException("remember item unsupported");
    }

    @Override
    public void forgetNode(TreePath nodePath) throws IOException {
        // Forgetting a node clears it, while forgetItem removes the single item, both through the
        // backup set's local selectable service.
        backupSetService.getLocalSelectableFeatureService().clearNode(nodePath);
    }

    @Override
    public void forgetItem(TreePath itemPath) throws IOException {
        backupSetService.getLocalSelectableFeatureService().removeItem(itemPath);
    }
}
