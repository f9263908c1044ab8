/*
 * Runs a Windows Server Backup of all critical volumes to a configured drive, then finds the dated
 * backup directories it wrote for this computer. The feature is enabled only when the
 * FsrEnabledSetting is off and the all-critical setting is on. isReady checks, in this order, that
 * the wbengine service is installed, that a target is set, and that the target is not the system
 * drive. dump first runs the optional cleanup, then checks that the target is a drive letter of a
 * non-network volume and that the run was not cancelled. It then runs wbadmin through a shell and
 * scans the output folder. Every path through dump returns a WindowsImageBackupDump that carries
 * the same cleanup Runnable; output info is present only when at least one dated directory was
 * found.
 */
package com.jalvelio.wib;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileServices;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.scan.ContainerInput;
import com.jalvelio.scan.DecomposedTreePath;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.NetworkDevice;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.Volume;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.sun.jna.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;

/**
 * Spring's Order annotation gives this bean position 3 wherever ordered beans are sorted; lower
 * values sort first.
 */
@Order(3)
public class WindowsImageBackupService implements DumpService, IdentifiableFeature {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsImageBackupService.class);
    /**
     * HKLM subkey read by isAllowSsbToAnyVolume and written by setAllowSsbToAnyVolume.
     */
    private static final String SSB_KEY = "SYSTEM\\CurrentControlSet\\Services\\wbengine\\SystemStateBackup";
    private static final String ALLOW_SSB_TO_ANY_VOLUME = "AllowSSBToAnyVolume";

    private final FileServices fileServices;
    private final WindowsRegistryService windowsRegistryService;
    private final WbadminShellService shellService;
    private final ThreadControl threadControl;
    private final SystemService systemService;

    /**
     * Gates isEnabled and is asserted again at the start of dump.
     */
    private final BooleanSetting allCriticalEnabled;
    /**
     * Chooses between a real WindowsImageBackupCleanup and the DISABLED one in dump.
     */
    private final BooleanSetting dumpCleanupEnabled;
    /**
     * Expected to be a drive name such as "E:", since dump matches it against two-character mount
     * point names and passes it unchanged to the wbadmin shell.
     */
    private final StringSetting dumpTargetPath;
    private final FsrEnabledSetting fsrSetting;

    public WindowsImageBackupService(FileServices fileServices, WindowsRegistryService windowsRegistryService,
            ThreadControl threadControl, SystemService systemService, WbadminShellService shellService,
            BooleanSetting allCriticalEnabled, BooleanSetting dumpCleanupEnabled, StringSetting dumpTargetPath,
            FsrEnabledSetting fsrSetting) {
        this.fileServices = fileServices;
        this.windowsRegistryService = windowsRegistryService;
        this.shellService = shellService;
        this.threadControl = threadControl;
        this.systemService = systemService;
        this.allCriticalEnabled = allCriticalEnabled;
        this.dumpCleanupEnabled = dumpCleanupEnabled;
        this.dumpTargetPath = dumpTargetPath;
        this.fsrSetting = fsrSetting;
    }

    @Override
    public int getId() {
        return 71;
    }

    @Override
    public String getInternalName() {
        return "WINDOWS_IMAGE_BACKUP";
    }

    @Override
    public boolean isSupported() {
        return Platform.isWindows();
    }

    @Override
    public boolean isEnabled(SettingStore store) {
        // fsrSetting is read without the store, so a store that enables all-critical still yields
        // false while that setting is on.
        return !fsrSetting.isEnabled() && allCriticalEnabled.getValue(store);
    }

    @Override
    public boolean isEmpty(SettingStore store) {
        // On a non-Windows host this is true whatever the settings are.
        return !isSupported() || !isEnabled(store);
    }

    @Override
    public String status(StringResource strRes) {
        return strRes.getString("saving.image");
    }

    public boolean isInstalled() {
        // Only the presence of the service key is tested; none of its values are read.
        return windowsRegistryService.keyExists(WindowsRegistryRoot.HKLM,
                "SYSTEM\\CurrentControlSet\\Services\\wbengine");
    }

    /**
     * Whether Windows Server Backup may write a system state backup to any volume, including a
     * critical one: the AllowSSBToAnyVolume DWORD of the wbengine SystemStateBackup key, off when absent.
     */
    public boolean isAllowSsbToAnyVolume() {
        // valueExists is checked first so getIntValue never reads a missing value; any stored
        // number other than 1, such as 0 or 2, also counts as off.
        return windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, SSB_KEY, ALLOW_SSB_TO_ANY_VOLUME)
                && windowsRegistryService.getIntValue(WindowsRegistryRoot.HKLM, SSB_KEY, ALLOW_SSB_TO_ANY_VOLUME) == 1;
    }

    public void setAllowSsbToAnyVolume(boolean allowSsbToAnyVolume) {
        // setIntValue creates the key when it is missing.
        windowsRegistryService.setIntValue(WindowsRegistryRoot.HKLM, SSB_KEY, ALLOW_SSB_TO_ANY_VOLUME,
                allowSsbToAnyVolume ? 1 : 0);
    }

    public List<String> getCriticalDriveLetters() {
        // Always a one-element list holding the SystemDrive environment value, typically "C:".
        return Collections.singletonList(systemService.getEnvironmentVariable("SystemDrive"));
    }

    private boolean isCriticalDriveLetter(String driveLetter) {
        // A null or empty target is never critical, and the match ignores case, so "c:" matches
        // "C:".
        return !Strings.isNullOrEmpty(driveLetter) &&
                Iterables.any(getCriticalDriveLetters(), driveLetter::equalsIgnoreCase);
    }

    private String getComputerName() {
        return systemService.getHostName();
    }

    private boolean isBackedByNetworkDevice(Volume volume) {
        // A single network device among a volume's devices is enough to treat the whole volume as
        // network-backed.
        for (Device device : volume.getDevices()) {
            if (NetworkDevice.isNetworkDevice(device)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result order follows the volume and mount point order, and a name seen twice is added twice.
     */
    public List<String> getDriveLetters(Iterable<Volume> volumes) {
        List<String> driveLetters = Lists.newArrayList();
        for (Volume volume : volumes) {
            if (isBackedByNetworkDevice(volume)) {
                continue;
            }

            for (TreePath path : volume.getMountPoints()) {
                if (path.getElementCount() != 1) {
                    // a volume may be mounted to a folder on another volume instead of a drive letter
                    continue;
                }

                String name = path.getName();
                // "D:" is kept, while a three-character element such as "D:\" or a longer folder
                // name is rejected.
                if (name.length() == 2 && name.endsWith(":")) {
                    driveLetters.add(name);
                }
            }
        }
        return driveLetters;
    }

    @Override
    public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
        // Each check reports an issue and stops at the first failure; the target drive's existence
        // is not checked here but later in dump.
        if (!isInstalled()) {
            Issue error = Issue.error("windows.server.backup.is.not.installed.on.this.computer");
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            return false;
        }

        String dumpTargetPath = this.dumpTargetPath.getValue(store);
        if (Strings.isNullOrEmpty(dumpTargetPath)) {
            Issue error = Issue.error("wib.dump.drive.unspecified");
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            return false;
        }

        if (isCriticalDriveLetter(dumpTargetPath)) {
            Issue error = Issue.error("wib.dump.to.system.drive.0.not.allowed", dumpTargetPath);
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            return false;
        }

        return true;
    }

    @Override
    public Dump dump(StringResource strRes, SettingStore store, StorageSystem storageSystem,
            CancellationToken cancellationToken, IssueHandler issueHandler,
            Set<MetaDataItem> metaDataItemSet, BackupDate currentBackupDate,
            Optional<BackupDate> lastBackupDate) {
        // Preconditions.checkState throws IllegalStateException when the all-critical setting is
        // off.
        Preconditions.checkState(allCriticalEnabled.getValue(store), "ALL_CRITICAL should be enabled");
        WbadminParams params = WbadminParams.ALL_CRITICAL;

        boolean dumpCleanupEnabled = this.dumpCleanupEnabled.getValue(store);
        String dumpTargetPath = this.dumpTargetPath.getValue(store);
        // For target "E:" and host "PC1", computerDumpPath is the parsed "E:" path followed by
        // "WindowsImageBackup" and "PC1".
        TreePath windowsImageBackupPath = getWindowsImageBackupPath(
                storageSystem.getTreePathFactory().parse(dumpTargetPath));
        String computerName = getComputerName();
        TreePath computerDumpPath = windowsImageBackupPath.append(computerName);

        // Cleanup runs synchronously before the drive check and the backup, and this same Runnable
        // goes into every dump returned below.
        Runnable cleanup = dumpCleanupEnabled ? new WindowsImageBackupCleanup(fileServices, strRes,
                computerDumpPath, cancellationToken) : WindowsImageBackupCleanup.DISABLED;
        cleanup.run();

        // The volume list is fetched once and reused for both the drive check and decomposePath
        // after the backup.
        Iterable<Volume> volumes = storageSystem.listVolumes();
        // This is a case-insensitive match against the mount point names, so a target spelled
        // "e:" is found when the volume is mounted as "E:".
        if (!Iterables.any(getDriveLetters(volumes), dumpTargetPath::equalsIgnoreCase)) {
            Issue error = Issue.error("wib.dump.drive.0.does.not.exist", dumpTargetPath);
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            // Output info is absent, so the dump carries only the path and the cleanup.
            return new WindowsImageBackupDump(windowsImageBackupPath,
                    com.google.common.base.Optional.<WindowsImageBackupOutputInfo> absent(), cleanup);
        }


        if (cancellationToken.isCancelled()) {
            // cancelled during the cleanup function call
            return new WindowsImageBackupDump(windowsImageBackupPath,
                    com.google.common.base.Optional.<WindowsImageBackupOutputInfo> absent(), cleanup);
        }

        List<String> backupDirectoryNames;
        // try-with-resources closes the shell on every path, including an exception thrown by
        // backup.
        try (WbadminShell shell = shellService.newShell()) {
            // backup reports success as a boolean; on false, the token is checked afterwards to
            // tell cancellation from failure.
            if (shell.backup(params, dumpTargetPath, cancellationToken)) {
                // decomposePath matches the computer folder to one of the listed volumes and its
                // mount point; it is empty when no volume holds it.
                Optional<DecomposedTreePath> result = storageSystem.decomposePath(computerDumpPath, volumes);
                if (!result.isPresent()) {
                    String computerDumpFullPath = computerDumpPath.getFullPath(Joiner.on(File.separatorChar));
                    Issue error = Issue.error("wib.output.directory.0.failed.to.find", computerDumpFullPath);
                    issueHandler.handle(error);
                    LOGGER.error(error.format(strRes));
                    backupDirectoryNames = Collections.emptyList();
                } else {
                    DecomposedTreePath decomposedPath = result.get();
                    // Scanning goes through the entry system of the matched volume instead of the
                    // plain file system path.
                    TreeEntrySystem entrySystem = storageSystem.getVolumeEntrySystem(decomposedPath.getVolume(),
                            decomposedPath.getMountPoint());
                    backupDirectoryNames =
                            getOrderedDatedBackupDirectoryNames(strRes, computerDumpPath, entrySystem, issueHandler);
                }
            } else {
                // The token is checked again here because cancellation may happen while wbadmin
                // runs.
                if (cancellationToken.isCancelled()) {
                    Issue error = Issue.error("wib.dump.cancelled");
                    issueHandler.handle(error);
                    LOGGER.error(error.format(strRes));
                } else {
                    Issue error = Issue.error("wib.dump.failed");
                    issueHandler.handle(error);
                    LOGGER.error(error.format(strRes));
                }

                backupDirectoryNames = Collections.emptyList();
            }
        }

        com.google.common.base.Optional<WindowsImageBackupOutputInfo> outputInfo;
        // Every failure path above ends with an empty list, so output info is present only after a
        // successful scan that found dated directories.
        if (!backupDirectoryNames.isEmpty()) {
            outputInfo = com.google.common.base.Optional.of(
                    new WindowsImageBackupOutputInfo(computerName, backupDirectoryNames));
        } else {
            outputInfo = com.google.common.base.Optional.absent();
        }
        return new WindowsImageBackupDump(windowsImageBackupPath, outputInfo, cleanup);
    }

    /**
     * Returns the backup target directory for Windows Image backups.
     */
    private TreePath getWindowsImageBackupPath(TreePath dumpTargetPath) {
        return dumpTargetPath.append("WindowsImageBackup");
    }

    /**
     * Package-private; reads the entries under dumpPath through the visitor and returns its
     * ordered names. It returns an empty list on interruption, an I/O error, or when no dated
     * directory is found, and reports an issue for the last two.
     */
    List<String> getOrderedDatedBackupDirectoryNames(StringResource strRes, TreePath dumpPath,
            TreeEntrySystem treeEntrySystem, IssueHandler issueHandler) {
        String dumpFullPath = dumpPath.getFullPath(Joiner.on(File.separatorChar));
        FindDatedBackupDirectoryNamesVisitor visitor = new FindDatedBackupDirectoryNamesVisitor();

        try {
            ScanEntry entry = treeEntrySystem.locate(dumpPath);
            // A missing entry, or one that is not a node, becomes a FileNotFoundException so it is
            // reported through the failed-to-scan branch below.
            if (!(entry instanceof ScanNode)) {
                throw new FileNotFoundException(dumpFullPath);
            }

            // Entries are read one at a time until readEntry returns null, and the input is closed
            // by try-with-resources even when a visitor call throws.
            try (ContainerInput input = treeEntrySystem.traverse((ScanNode)entry)) {
                ScanEntry child;
                while ((child = input.readEntry()) != null) {
                    child.accept(visitor);
                }
            }
        } catch (InterruptedIOException e) {
            // restore interrupt status
            threadControl.interrupt();
            return Collections.emptyList();
        } catch (IOException e) {
            Issue error = Issue.error("wib.output.directory.0.failed.to.scan", dumpFullPath);
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes), e);
            return Collections.emptyList();
        }

        // A folder that exists and can be scanned but holds no dated backup directory is reported
        // as an error, not returned silently.
        if (visitor.isEmpty()) {
            Issue error = Issue.error("wib.output.directory.0.does.not.contain.a.dated.backup.directory",
                    dumpFullPath);
            issueHandler.handle(error);
            LOGGER.error(error.format(strRes));
            return Collections.emptyList();
        }

        return visitor.getOrderedDatedDirectoryNames();
    }
}
