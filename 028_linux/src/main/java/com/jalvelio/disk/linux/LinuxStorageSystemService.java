/*
 * Builds the Linux StorageSystem and its helpers from the injected metadata readers and writers.
 * getStorageSystem wires a mount input factory, an output factory with native filesystem
 * operations, one StatProvider and the shared mount point finder into a LinuxStorageSystem. The
 * instance built without fake volume roots is cached in a static field and returned by later
 * calls. Calls that pass fake roots always get a fresh instance and leave the cache as it is.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.unix.UnixContainerMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.disk.unix.UnixMountInputFactory;
import com.jalvelio.disk.unix.output.FilesystemOps;
import com.jalvelio.disk.unix.output.UnixContainerMetaWriter;
import com.jalvelio.disk.unix.output.UnixItemMetaWriter;
import com.jalvelio.disk.unix.output.UnixMountOutputFactory;
import com.jalvelio.settings.SettingStore;
import com.talrotro.linux.system.DeviceNumber;
import com.talrotro.linux.system.NativeFileSystemUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

public class LinuxStorageSystemService implements StorageSystemService {

    /**
     * Static, so one cached instance serves every object of this class. Only getStorageSystem
     * writes it.
     */
    private static StorageSystem storageSystem = null;

    private final TreePathFactory treePathFactory;
    private final List<UnixContainerMetaReader> containerMetaReaders;
    private final List<UnixItemMetaReader> itemMetaReaders;
    private final List<UnixContainerMetaWriter> containerMetaWriters;
    private final List<UnixItemMetaWriter> itemMetaWriters;
    private final StringResource strRes;
    private final FileService fileService = FileService.INSTANCE;
    private final DecoupledIOSettings decoupledIOSettings;
    private final LinuxMountPointFinder mountPointFinder;

    LinuxStorageSystemService(
            DecoupledIOSettings decoupledIOSettings,
            List<UnixContainerMetaReader> containerMetaReaders,
            List<UnixItemMetaReader> itemMetaReaders,
            List<UnixContainerMetaWriter> containerMetaWriters,
            List<UnixItemMetaWriter> itemMetaWriters,
            StringResource strRes) {

        this.decoupledIOSettings = decoupledIOSettings;
        this.containerMetaReaders = containerMetaReaders;
        this.itemMetaReaders = itemMetaReaders;
        this.containerMetaWriters = containerMetaWriters;
        this.itemMetaWriters = itemMetaWriters;
        this.strRes = strRes;

        this.treePathFactory = new TreePathFactory(true);
        // The finder gets the same FileService and TreePathFactory as the storage system, so the
        // mount paths it returns are built the same way.
        this.mountPointFinder = new LinuxMountPointFinder(fileService, treePathFactory, strRes);
    }

    @Override
    public String getName() {
        return "linux";
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return treePathFactory;
    }

    @Override
    public synchronized StorageSystem getStorageSystem(SettingStore settingStore) {
        // A null collection of fake roots selects the cached, real-volume path.
        return getStorageSystem(settingStore, null);
    }

    @Override
    @SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    public synchronized StorageSystem getStorageSystem(SettingStore settingStore, Collection<TreePath> fakeVolumeRoots) {
        // The cache is used only when no fake roots are given. A request with fake roots always
        // falls through and builds a new instance.
        if (null != storageSystem && null == fakeVolumeRoots) {
            return storageSystem;
        }

        UnixMountInputFactory mountInputFactory = new UnixMountInputFactory(itemMetaReaders, strRes);
        mountInputFactory.setDecoupledIOSettings(decoupledIOSettings);

        // One StatProvider is passed to both the output factory and the storage system, so both
        // sides share the same source of file status.
        StatProvider statProvider = new StatProvider();
        MountOutputFactory mountOutputFactory = new UnixMountOutputFactory(fileService, createFilesystemOps(), statProvider, containerMetaWriters, itemMetaWriters);

        StorageSystem ss = new LinuxStorageSystem(
                treePathFactory,
                fileService,
                statProvider,
                mountPointFinder,
                true,
                mountInputFactory,
                mountOutputFactory,
                fakeVolumeRoots,
                containerMetaReaders,
                strRes);

        // Only a real-volume instance is stored. An instance built on fake roots is returned but
        // never replaces the cached one.
        if (null == fakeVolumeRoots) {
            storageSystem = ss;
        }
        return ss;
    }

    /**
     * Each operation forwards to NativeFileSystemUtil. Operations that take NOFOLLOW_LINKS act on
     * a symbolic link itself rather than on its target.
     */
    private FilesystemOps createFilesystemOps() {
        return new FilesystemOps() {

            @Override
            public void setLastModified(Path path, long lastModifiedMs) throws IOException {
                NativeFileSystemUtil.setLastModified(path, lastModifiedMs, LinkOption.NOFOLLOW_LINKS);
            }

            @Override
            public void chmod(Path path, int mode) throws IOException {
                // The mask keeps the permission bits plus the setuid, setgid and sticky bits and
                // drops the file-type bits: mode 0100644 becomes 0644.
                NativeFileSystemUtil.chmod(path, mode & 07777);
            }

            @Override
            public void chown(Path path, int uid, int gid) throws IOException {
                NativeFileSystemUtil.chown(path, uid, gid, LinkOption.NOFOLLOW_LINKS);
            }

            @Override
            public void mknodBlock(Path path, int mode, int major, int minor) throws IOException {
                // Major and minor numbers are combined into one DeviceNumber before the node is
                // created.
                NativeFileSystemUtil.mknodBlock(path, mode, new DeviceNumber(major, minor));
            }

            @Override
            public void mknodCharacter(Path path, int mode, int major, int minor) throws IOException {
                NativeFileSystemUtil.mknodCharacter(path, mode, new DeviceNumber(major, minor));
            }

            @Override
            public void mkfifo(Path path, int mode) throws IOException {
                NativeFileSystemUtil.mkfifo(path, mode);
            }
        };
    }
}
