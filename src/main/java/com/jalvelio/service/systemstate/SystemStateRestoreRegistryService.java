/*
 * Restores the SOFTWARE and SYSTEM registry hive files by swapping them into the live registry,
 * instead of passing them to the reboot tracker. create builds one object per restore that maps
 * each hive file's final path under the SystemRoot config folder to a hive descriptor. That
 * object's filter wraps a tracker so outputs at those paths become registry items, and every other
 * output is forwarded unchanged. Its commit sorts the items, prepares them all, then commits them
 * all. Preparing the SYSTEM item loads the restored file under a temporary key, copies selected
 * values from the live CurrentControlSet into it and unloads it. Committing moves the file beside
 * the hive and asks the registry to replace the hive with it.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.scan.ItemInputUnsupportedException;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.registry.win32.RegistryKey;
import com.jalvelio.registry.win32.RegistryOpenOption;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreItemTracker;
import com.jalvelio.restore.RestoreRegistryItemTracker;
import com.jalvelio.scan.ItemInput;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemOutputPath;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.MountOutput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.Volume;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jna.platform.win32.Win32Exception;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

interface SystemStateRestoreRegistryService {

    /**
     * A tracker filter plus a commit step. IGNORED returns the given tracker itself, so every
     * output goes to that tracker and commit does nothing.
     */
    static interface PerRestore extends RestoreRegistryItemTracker {
        PerRestore IGNORED = new PerRestore() {
            public RestoreItemTracker filter(StorageSystem storageSystem, Volume volume, TreePath mountPath, RestoreAtRebootItemTracker tracker) {
                return tracker;
            }

            @Override
            public void commit(UUID restoreId) {}
        };
        /**
         * Runs after all outputs of the restore have passed through the filter, so the collected
         * items are complete.
         */
        void commit(UUID restoreId);
    }

    /**
     * Creates a new instance for each restore.
     */
    PerRestore create(IssueHandler issueHandler);

    /**
     * Registered as the primary bean only when WindowsCondition matches; Disabled is the other
     * implementation of this interface.
     */
    @Primary @Component @Conditional(WindowsCondition.class)
    public static class Impl implements SystemStateRestoreRegistryService {
        private static final Logger LOGGER = LoggerFactory.getLogger(SystemStateRestoreRegistryService.Impl.class);
        private final StringResource strRes;
        private final SystemService systemService;
        private final TreePathFactory treePathFactory;
        private final WindowsRegistryService windowsRegistryService;
        private final FileService fileService;

        @Autowired
        public Impl(StringResource strRes, SystemService systemService, TreePathFactory treePathFactory, WindowsRegistryService windowsRegistryService, FileService fileService) {
            this.strRes = strRes;
            this.systemService = systemService;
            this.treePathFactory = treePathFactory;
            this.windowsRegistryService = windowsRegistryService;
            this.fileService = fileService;
        }

        @Override
        public PerRestore create(IssueHandler issueHandler) {
            // The hive directory comes from the SystemRoot variable, so a value of C:\Windows
            // gives C:\Windows\System32\config.
            String systemRoot = this.systemService.getEnvironmentVariable("SystemRoot");
            TreePath configPath = this.treePathFactory.parse(systemRoot).append("System32").append("config");

            // Each hive's order is the map size before its put, so SOFTWARE gets 0 and SYSTEM gets
            // 1; the commit sorts on this. The constructor reference is the factory that builds
            // the item, and only SYSTEM uses the subclass that copies values in prepare.
            Map<TreePath, RegistryHive> hiveMap = Maps.newHashMap();
            hiveMap.put(configPath.append("SOFTWARE"), new RegistryHive(hiveMap.size(), WindowsRegistryRoot.HKLM, "SOFTWARE", RegistryItemImpl::new));
            hiveMap.put(configPath.append("SYSTEM"), new RegistryHive(hiveMap.size(), WindowsRegistryRoot.HKLM, "SYSTEM", SystemRegistryItem::new));

            return new PerRestoreImpl(issueHandler, hiveMap);
        }

        /**
         * Base item for one restored hive file: prepare does nothing and commit swaps the file
         * into the registry; edit gives subclasses a way to load the file and change it first.
         */
        class RegistryItemImpl implements RegistryItem {
            private final IssueHandler issueHandler;
            private final StorageSystem storageSystem;
            private final Volume volume;
            private final TreePath mountPath;
            private final ItemOutputPath path;
            private final RegistryHive hive;

            RegistryItemImpl(IssueHandler issueHandler, StorageSystem storageSystem, Volume volume, TreePath mountPath, ItemOutputPath path, RegistryHive hive) {
                this.issueHandler = issueHandler;
                this.storageSystem = storageSystem;
                this.volume = volume;
                this.mountPath = mountPath;
                this.path = path;
                this.hive = hive;
            }

            @Override
            public RegistryHive getHive() {
                return this.hive;
            }

            @Override
            public void prepare(UUID restoreId) {}

            /**
             * Before the interim file can be loaded as a hive, its security descriptor is replaced
             * with the one a new file in the same folder would get. Throws NoSuchFileException
             * when the interim path is not an item.
             */
            Editor edit() throws IOException {
                TreeEntrySystem volumeEntrySystem = this.storageSystem.getVolumeEntrySystem(this.volume, this.mountPath);
                MountInput mountInput = this.volume.getMountInput(this.mountPath);
                ScanItem item = locateItem(volumeEntrySystem, this.path.getInterimTreePath());
                setSecurityDescriptor(item, getDefaultSecurityDescriptor(volumeEntrySystem, mountInput));
                return new Editor(this, this.path);
            }

            private class Editor {
                private final RegistryItem registryItem;
                private final ItemOutputPath path;

                Editor(RegistryItem registryItem, ItemOutputPath path) {
                    this.registryItem = registryItem;
                    this.path = path;
                }

                /**
                 * Mounts the interim file under the hive's root with the given name. The returned
                 * object unloads it on close, so callers hold it in try-with-resources.
                 */
                public LoadedRegistryItem load(String temporaryHiveName) {
                    windowsRegistryService.loadKey(this.registryItem.getHive().getRoot(), temporaryHiveName, this.path.getInterimTreePath().toJavaPath());
                    return new LoadedRegistryItem(this.registryItem, temporaryHiveName);
                }
            }

            // The security descriptor of a freshly created sibling file is used as the default.
            private ExtraData getDefaultSecurityDescriptor(TreeEntrySystem treeEntrySystem, MountInput mountInput) throws IOException {
                // A random UUID name keeps the probe file clear of existing files, and CREATE_NEW
                // fails rather than overwrite one; the finally block deletes the probe even when
                // the lookup or the read throws.
                String tempName = UUID.randomUUID().toString();
                Path tempJavaPath = this.path.getInterimTreePath().toJavaPath().resolveSibling(tempName);
                TreePath tempTreePath = this.path.getInterimTreePath().rename(tempName);
                fileService.write(tempJavaPath, new byte[0], StandardOpenOption.CREATE_NEW);
                try {
                    ScanItem scanItem = locateItem(treeEntrySystem, tempTreePath);
                    return readSecurityDescriptor(mountInput, scanItem);
                } finally {
                    fileService.delete(tempJavaPath);
                }
            }

            private ScanItem locateItem(TreeEntrySystem treeEntrySystem, TreePath path) throws IOException {
                ScanEntry entry = treeEntrySystem.locate(path);
                // A failed lookup and a directory both fail the instanceof test, since it is also
                // false for null, so both are reported as a missing file.
                if (!(entry instanceof ScanItem)) throw new NoSuchFileException(path.getDisplayPath(File.separator));
                return (ScanItem)entry;
            }

            private ExtraData readSecurityDescriptor(MountInput mountInput, ScanItem item) throws IOException {
                // Reads only the item's metadata and returns its WIN32_SECURITY_DESCRIPTOR extra.
                // An unsupported input is wrapped as IOException, so callers handle a single
                // exception type.
                try (ItemInput itemInput = mountInput.createItem(item)) {
                    MetaResult metaResult = itemInput.readMeta();
                    ExtraMap extraMap = metaResult.getExtraMap();
                    return extraMap.get("WIN32_SECURITY_DESCRIPTOR");
                } catch (ItemInputUnsupportedException ex) {
                    throw new IOException(ex);
                }
            }

            private void setSecurityDescriptor(ScanItem item, ExtraData securityDescriptor) throws IOException {
                // The map holds only the security descriptor, and writeExtra writes just the
                // extras. The size and last-modified time are taken from the existing item, so the
                // hive's contents and timestamp are left as they are.
                ExtraMap editableMap = ExtraMap.of(ImmutableMap.of("WIN32_SECURITY_DESCRIPTOR", securityDescriptor));
                MountOutput mountOutput = this.volume.getMountOutput(this.mountPath);
                ItemOutput itemOutput = mountOutput.createItem(this.path.getInterimTreePath(), item.getSize(), "STANDARD", item.getLastModified(), editableMap, true);
                itemOutput.writeExtra();
            }

            private Path resolveNewPath(UUID restoreId) {
                return resolveOutPath(restoreId, ".new");
            }

            private Path resolveOldPath(UUID restoreId) {
                return resolveOutPath(restoreId, ".old");
            }

            /**
             * The names sit beside the final hive file. For the final name SYSTEM and restore id
             * abc they are SYSTEM_abc.new and SYSTEM_abc.old.
             */
            private Path resolveOutPath(UUID restoreId, String suffix) {
                return this.path.getFinalTreePath().toJavaPath().resolveSibling(this.path.getFinalTreePath().getName() + "_" + restoreId + suffix);
            }

            @Override
            public void commit(UUID restoreId) {
                // The hive key is opened with the backup/restore option and held open while the
                // swap runs. The interim file is moved to the .new path, replacing any file left
                // there, and any .old file for this restore id is deleted before replaceKey gets
                // both paths. Failures are logged as issues, not thrown, so later items still
                // commit.
                try (RegistryKey registryKey = windowsRegistryService.openKey(this.hive.getRoot(), this.hive.getName(), RegistryOpenOption.NON_VOLATILE, RegistryOpenOption.BACKUP_RESTORE)) {
                    Path newPath = resolveNewPath(restoreId);
                    fileService.move(this.path.getInterimTreePath().toJavaPath(), newPath, StandardCopyOption.REPLACE_EXISTING);
                    Path oldPath = resolveOldPath(restoreId);
                    fileService.deleteIfExists(oldPath);
                    windowsRegistryService.replaceKey(this.hive.getRoot(), this.hive.getName(), newPath, oldPath);
                } catch (Win32Exception | IOException ex) {
                    Issue.error("could.not.replace.0.registry", this.hive.getName())
                            .log(this.issueHandler, strRes, LOGGER, ex);
                }
            }
        }

        /**
         * Handle for a hive file loaded under a temporary name. close flushes before unloading so
         * that values written through the temporary key reach the file.
         */
        private class LoadedRegistryItem implements AutoCloseable {
            private final RegistryItem registryItem;
            private final String temporaryHiveName;

            LoadedRegistryItem(RegistryItem registryItem, String temporaryHiveName) {
                this.registryItem = registryItem;
                this.temporaryHiveName = temporaryHiveName;
            }

            @SuppressWarnings("SameParameterValue")
            void copyString(String subKey, String keyName, String valueName) {
                copy(stringCopier(), subKey, keyName, valueName);
            }

            @SuppressWarnings("SameParameterValue")
            void copyStringArray(String subKey, String keyName, String valueName) {
                copy(stringArrayCopier(), subKey, keyName, valueName);
            }

            void copyInt(String subKey, String keyName, String valueName) {
                copy(intCopier(), subKey, keyName, valueName);
            }

            private void copy(Copier copier, String subKey, String keyName, String valueName) {
                copy(copier,
                     this.registryItem.getHive().getRoot(), this.registryItem.getHive().getName(), this.temporaryHiveName,
                     subKey, keyName, valueName);
            }

            /**
             * Source is the live hive's CurrentControlSet; target is the loaded hive's active
             * control set. If the live value exists, a missing target key is created under its
             * parent and the value is copied; if not, any copy in the target is deleted so the
             * restored hive matches the live one. For example, Control, Session Manager gives
             * SYSTEM\CurrentControlSet\Control\Session Manager as source and
             * VENDOR_TMP_SYSTEM\ControlSet001\Control\Session Manager as target.
             */
            private void copy(Copier copier, WindowsRegistryRoot root, String sourceHiveName, String targetHiveName, String subKey, String keyName, String valueName) {
                String activeControllSetKey = getActiveControlset(root, targetHiveName);
                String activeSubKey = activeControllSetKey + "\\" + subKey; // for ActiveControlSet
                String sourceKeyPath = sourceHiveName + "\\CurrentControlSet\\" + subKey + "\\" + keyName;
                String targetKeyPath = targetHiveName + "\\" + activeSubKey + "\\" + keyName;
                if (windowsRegistryService.valueExists(root, sourceKeyPath, valueName)) {
                    if (!windowsRegistryService.keyExists(root, targetKeyPath)) {
                        String targetKeyParentPath = targetHiveName + "\\" + activeSubKey;
                        windowsRegistryService.createKey(root, targetKeyParentPath, keyName);
                    }
                    copier.copy(root, sourceKeyPath, targetKeyPath, valueName);
                } else
                if (windowsRegistryService.valueExists(root, targetKeyPath, valueName)) {
                    windowsRegistryService.deleteValue(root, targetKeyPath, valueName);
                }
            }

            /**
             * The control set number is read from the loaded hive's own Select\Current value, so a
             * Current of 1 gives ControlSet001.
             */
            private String getActiveControlset(WindowsRegistryRoot root, String targetHiveName) {
                int currentlySelected = windowsRegistryService.getIntValue(root, targetHiveName + "\\Select", "Current");
                return MessageFormat.format("ControlSet00{0}", currentlySelected);
            }

            /**
             * One read-and-write pair per value type; the three factory methods below supply the
             * int, string and string-array variants.
             */
            private abstract class Copier {
                abstract void copy(WindowsRegistryRoot root, String sourceKeyPath, String targetKeyPath, String valueName);
            }

            Copier intCopier() {
                return new Copier() {
                    @Override
                    void copy(WindowsRegistryRoot root, String sourceKeyPath, String targetKeyPath, String valueName) {
                        int value = windowsRegistryService.getIntValue(root, sourceKeyPath, valueName);
                        windowsRegistryService.setIntValue(root, targetKeyPath, valueName, value);
                    }
                };
            }

            Copier stringCopier() {
                return new Copier() {
                    @Override
                    void copy(WindowsRegistryRoot root, String sourceKeyPath, String targetKeyPath, String valueName) {
                        String value = windowsRegistryService.getStringValue(root, sourceKeyPath, valueName);
                        windowsRegistryService.setStringValue(root, targetKeyPath, valueName, value);
                    }
                };
            }

            Copier stringArrayCopier() {
                return new Copier() {
                    @Override
                    void copy(WindowsRegistryRoot root, String sourceKeyPath, String targetKeyPath, String valueName) {
                        String[] value = windowsRegistryService.getStringArray(root, sourceKeyPath, valueName);
                        windowsRegistryService.setStringArray(root, targetKeyPath, valueName, value);
                    }
                };
            }

            @Override
            public void close() {
                windowsRegistryService.flushKey(this.registryItem.getHive().getRoot(), this.temporaryHiveName);
                windowsRegistryService.unloadKey(this.registryItem.getHive().getRoot(), this.temporaryHiveName);
            }
        }

        /**
         * SYSTEM hive item whose prepare copies restore bookkeeping and pending file-rename values
         * from the running system into the restored hive before commit swaps it in. It keeps its
         * own issueHandler because the base class field is private.
         */
        public class SystemRegistryItem extends RegistryItemImpl {
            private final IssueHandler issueHandler;

            SystemRegistryItem(IssueHandler issueHandler, StorageSystem storageSystem, Volume volume, TreePath mountPath, ItemOutputPath path, RegistryHive hive) {
                super(issueHandler, storageSystem, volume, mountPath, path, hive);
                this.issueHandler = issueHandler;
            }

            @Override
            public void prepare(UUID restoreId) {
                super.prepare(restoreId);

                // try-with-resources flushes and unloads the temporary hive even when a copy
                // throws. Errors from edit, load or the copies are logged rather than thrown, and
                // the later commit still runs for this item.
                try (
                    LoadedRegistryItem loaded = edit().load("VENDOR_TMP_SYSTEM")
                ) {
                    loaded.copyString("Control\\BackupRestore", "SystemStateRestore", "LastRestoreId");
                    loaded.copyStringArray("Control", "Session Manager", "PendingFileRenameOperations");
                    loaded.copyStringArray("Control", "Session Manager", "PendingFileRenameOperations2");
                    loaded.copyInt("Control", "Session Manager", "AllowProtectedRenames");
                } catch (Win32Exception | IOException ex) {
                    Issue.error("could.not.prepare.0.registry", this.getHive().getName())
                         .log(this.issueHandler, strRes, LOGGER, ex);
                }
            }
        }

        /**
         * Collects the registry items for one restore; filter adds to the list and commit
         * processes it.
         */
        static class PerRestoreImpl implements PerRestore {
            private final IssueHandler issueHandler;
            private final Map<TreePath, RegistryHive> registryPaths;
            private List<RegistryItem> registryItems;

            PerRestoreImpl(IssueHandler issueHandler, Map<TreePath, RegistryHive> registryPaths) {
                this.issueHandler = issueHandler;
                this.registryPaths = registryPaths;
                this.registryItems = Lists.newArrayList();
            }

            public RestoreItemTracker filter(StorageSystem storageSystem, Volume volume, TreePath mountPath, RestoreAtRebootItemTracker tracker) {
                return outputPath -> {
                    // Matching uses the output's final path, not its interim path. Matching
                    // outputs are kept out of the wrapped tracker, so they are not queued for
                    // restore at reboot.
                    if (this.registryPaths.containsKey(outputPath.getFinalTreePath())) {
                        RegistryHive hive = this.registryPaths.get(outputPath.getFinalTreePath());
                        this.registryItems.add(hive.getItemFactory().create(this.issueHandler, storageSystem, volume, mountPath, outputPath, hive));
                    } else {
                        tracker.addItem(outputPath);
                    }
                };
            }

            @Override
            public void commit(UUID restoreId) {
                // Sorting by order puts SOFTWARE (0) before SYSTEM (1). Every prepare finishes
                // before any commit, so the SYSTEM copy is edited and unloaded before any hive is
                // replaced. An empty list does nothing.
                this.registryItems.sort(Comparator.comparing(x -> x.getHive().getOrder()));
                for (RegistryItem registryItem : this.registryItems) registryItem.prepare(restoreId);
                for (RegistryItem registryItem : this.registryItems) registryItem.commit(restoreId);
            }

        }
    }

    @Component
    public class Disabled implements SystemStateRestoreRegistryService {
        @Override
        public PerRestore create(IssueHandler issueHandler) {
            return PerRestore.IGNORED;
        }
    }
}
