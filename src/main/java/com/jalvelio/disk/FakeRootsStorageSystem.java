package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.Volume;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * A storage system whose local volumes are fake roots, such as the volume folders of a backup
 * import, in place of the volumes mounted here. Each root is a volume of its own, mounted at the
 * root; the entries under it are read through the redirection function the scan passes. Network
 * volumes, entry systems and path lookups are those of the real storage system.
 */
public class FakeRootsStorageSystem implements StorageSystem {

    private final StorageSystem storageSystem;
    private final List<Volume> fakeVolumes;

    public FakeRootsStorageSystem(StorageSystem storageSystem, Collection<TreePath> fakeRoots,
                                  MountInputService mountInputService, MountOutputFactory mountOutputFactory) {
        this.storageSystem = storageSystem;
        // All roots lie in one import folder, so they share one device and are scanned one by one. Its name is
        // a path, as a block device's is: the system selection excludes volumes whose devices have none.
        final Device device = () -> "/fake-roots";
        final Set<TreePath> roots = new TreeSet<>(fakeRoots);
        final ImmutableList.Builder<Volume> volumes = ImmutableList.builder();
        for (TreePath root : roots) {
            final Set<TreePath> mountNodes = roots.stream().filter(root::isAncestorOf).collect(ImmutableSet.toImmutableSet());
            volumes.add(new FakeRootVolume(root, device, mountNodes, mountInputService, mountOutputFactory));
        }
        this.fakeVolumes = volumes.build();
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return storageSystem.getTreePathFactory();
    }

    @Override
    public boolean checkSecurityInfo(TreePath ntPath, String username, IssueHandler issueHandler) {
        return storageSystem.checkSecurityInfo(ntPath, username, issueHandler);
    }

    @Override
    public NetworkVolume addNetworkVolume(String networkPath, IssueHandler issueHandler) {
        return storageSystem.addNetworkVolume(networkPath, issueHandler);
    }

    @Override
    public Iterable<Volume> listVolumes() {
        return Iterables.concat(fakeVolumes, Iterables.filter(storageSystem.listVolumes(), NetworkVolume.class::isInstance));
    }

    @Override
    public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath treePath) {
        return storageSystem.getVolumeEntrySystem(volume, treePath);
    }

    @Override
    public TreeEntrySystem getVolumeEntrySystem(Volume volume, TreePath treePath,
                                                Optional<Function<TreePath, TreePath>> pathFunction) {
        return storageSystem.getVolumeEntrySystem(volume, treePath, pathFunction);
    }

    @Override
    public Optional<DecomposedTreePath> decomposePath(TreePath path, Iterable<Volume> volumes) {
        return storageSystem.decomposePath(path, volumes);
    }

    @Override
    public DriveType getDriveType(TreePath path) {
        return storageSystem.getDriveType(path);
    }

    private static final class FakeRootVolume implements Volume {
        private final TreePath root;
        private final Device device;
        private final Set<TreePath> mountNodes;
        private final MountInputService mountInputService;
        private final MountOutputFactory mountOutputFactory;

        FakeRootVolume(TreePath root, Device device, Set<TreePath> mountNodes,
                       MountInputService mountInputService, MountOutputFactory mountOutputFactory) {
            this.root = root;
            this.device = device;
            this.mountNodes = mountNodes;
            this.mountInputService = mountInputService;
            this.mountOutputFactory = mountOutputFactory;
        }

        @Override
        public String getName() {
            return root.getDisplayPath(File.separator);
        }

        @Override
        public TreePath getRootPath() {
            return root;
        }

        @Override
        public boolean isSecurityInfoAccessible() {
            return true;
        }

        @Override
        public Iterable<Device> getDevices() {
            return ImmutableList.of(device);
        }

        @Override
        public Iterable<TreePath> getMountPoints() {
            return ImmutableList.of(root);
        }

        @Override
        public Set<TreePath> getMountNodes() {
            return mountNodes;
        }

        @Override
        public MountInput getMountInput(TreePath mountPoint) {
            return mountInputService.createMountInputFactory(this).createMountInput(mountPoint);
        }

        @Override
        public MountOutput getMountOutput(TreePath mountPoint) {
            return mountOutputFactory.createMountOutput(mountPoint);
        }
    }
}
