/*
 * Provides the macOS storage service. It hands out one path factory, lazily creates mount input
 * and output factories, and combines them with the mount point finder into a Unix storage system.
 * The plain storage system is built once and kept in a static field. The fake-roots variant wraps
 * that cached system in a new FakeRootsStorageSystem on each call.
 */
package com.jalvelio.disk.osx;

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

public class OsxStorageSystemService implements StorageSystemService {
    /**
     * Static, so every instance returns the storage system built by whichever instance created it
     * first, with that instance's factories.
     */
    private static StorageSystem storageSystem = null;

    private final StringResource strRes;
    private final FileService fileService = FileService.INSTANCE;
    private final TreePathFactory treePathFactory;
    private final DecoupledIOSettings decoupledIOSettings;
    private final OsxMountPointFinder mountPointFinder;
    private DiskMountInputFactory mountInputFactory;
    private DiskMountOutputFactory mountOutputFactory;

    public OsxStorageSystemService(StringResource strRes, DecoupledIOSettings decoupledIOSettings) {
        this.strRes = strRes;
        this.decoupledIOSettings = decoupledIOSettings;
        this.treePathFactory = new TreePathFactory(false);
        // The finder shares this factory, so the mount points it parses come from the same factory
        // that getTreePathFactory returns.
        this.mountPointFinder = new OsxMountPointFinder(treePathFactory);
    }

    @Override
    public String getName() {
        return "osx";
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return treePathFactory;
    }

    /**
     * Created lazily on first use, and the decoupled I/O settings are applied only at that point.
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
        // Unlike the input factory, this one gets no decoupled I/O settings.
        if (mountOutputFactory == null) {
            mountOutputFactory = new DiskMountOutputFactory(fileService, strRes);
        }
        return mountOutputFactory;
    }

    @Override
    public synchronized StorageSystem getStorageSystem(SettingStore settingStore) {
        // The setting store is never consulted, so later callers receive the same cached system
        // whatever store they pass.
        if (storageSystem == null) {
            // Building it calls both synchronized factory getters while this monitor is held; Java
            // monitors are reentrant, so these nested calls do not block.
            storageSystem = new UnixStorageSystem(treePathFactory,
                    fileService, mountPointFinder, true, getMountInputFactory(), getMountOutputFactory(), strRes);
        }
        return storageSystem;
    }

    /**
     * A null collection returns the cached system. Otherwise the per-volume function ignores its
     * volume and always returns the single shared input factory.
     */
    @Override
    public StorageSystem getStorageSystem(SettingStore settingStore, Collection<TreePath> fakeRoots) {
        // Fake roots stand in for the mounted volumes; the plain system stays cached as it is.
        return null == fakeRoots ? getStorageSystem(settingStore)
                : new FakeRootsStorageSystem(getStorageSystem(settingStore), fakeRoots,
                        volume -> getMountInputFactory(), getMountOutputFactory());
    }
}
