/*
 * Provides the Linux storage system by wiring a LinuxMountPointFinder and the mount input and
 * output factories into a UnixStorageSystem. The factories are created on first use and then
 * reused by each service instance. The storage system itself is held in a static field, so the
 * first one built is returned by every instance afterwards. Requests with fake roots wrap that
 * shared system instead of replacing it.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.disk.DiskMountInputFactory;
import com.jalvelio.disk.DiskMountOutputFactory;
import com.jalvelio.disk.FakeRootsStorageSystem;
import com.jalvelio.disk.MountInputFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.unix.UnixStorageSystem;
import com.jalvelio.settings.SettingStore;

import java.util.Collection;

public class LinuxStorageSystemService implements StorageSystemService {

    /**
     * Shared across all instances; set once by getStorageSystem(SettingStore) and never reset
     * here.
     */
    private static StorageSystem storageSystem = null;

    private final TreePathFactory treePathFactory;
    private final StringResource strRes;
    private final FileService fileService = FileService.INSTANCE;
    private final DecoupledIOSettings decoupledIOSettings;
    private final LinuxMountPointFinder mountPointFinder;

    private DiskMountInputFactory mountInputFactory;
    private DiskMountOutputFactory mountOutputFactory;

    public LinuxStorageSystemService(StringResource strRes, DecoupledIOSettings decoupledIOSettings)
    {
        this.strRes = strRes;
        this.decoupledIOSettings = decoupledIOSettings;
        treePathFactory = new TreePathFactory(true);
        mountPointFinder = new LinuxMountPointFinder(treePathFactory);
    }

    @Override
    public String getName() {
        return "linux";
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return treePathFactory;
    }

    /**
     * Creates the input factory once and applies the decoupled I/O settings before any caller gets
     * it; the fake-roots path uses it as well.
     */
    private synchronized MountInputFactory getMountInputFactory() {
        if (mountInputFactory == null) {
            mountInputFactory = new DiskMountInputFactory(strRes);
            mountInputFactory.setDecoupledIOSettings(decoupledIOSettings);
        }
        return mountInputFactory;
    }

    @Override
    public synchronized MountOutputFactory getMountOutputFactory() {
        if (mountOutputFactory == null)
            mountOutputFactory = new DiskMountOutputFactory(fileService, strRes);
        return mountOutputFactory;
    }

    @Override
    public synchronized StorageSystem getStorageSystem(SettingStore settingStore) {
        // The setting store plays no part in building the system, so a later call with different
        // settings still gets the cached one.
        if (storageSystem == null)
            storageSystem = new UnixStorageSystem(treePathFactory, fileService, mountPointFinder, true,
                    getMountInputFactory(), getMountOutputFactory(), strRes);
        return storageSystem;
    }

    /**
     * A null collection returns the cached system; otherwise each call builds a new wrapper whose
     * per-volume input factory lookup ignores the volume and returns the shared input factory.
     */
    @Override
    public StorageSystem getStorageSystem(SettingStore settingStore, Collection<TreePath> fakeRoots) {
        // Fake roots stand in for the mounted volumes; the plain system stays cached as it is.
        return null == fakeRoots ? getStorageSystem(settingStore)
                : new FakeRootsStorageSystem(getStorageSystem(settingStore), fakeRoots,
                        volume -> getMountInputFactory(), getMountOutputFactory());
    }
}
