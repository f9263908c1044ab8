/*
 * Builds FileDesc views of paths and lists file-system roots and directory contents for the browse
 * endpoints. createFileDesc is the hub: every public lookup resolves a Path and passes it through
 * that method. Before describing a path, on Windows a missing network path first triggers
 * networkService.login. The canonical path falls back to the absolute path when it cannot be
 * resolved. Roots are taken from File.listRoots, then floppy drives (Windows only) and CD-ROM
 * drives are dropped, using a StorageSystem obtained from the current settings.
 */
package com.jalvelio.agentservice.web.browse;

import com.jalvelio.common.NetworkService;
import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.TreePath;
import com.jalvelio.disk.DriveType;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.browse.FileDesc;
import com.jalvelio.service.locations.DataLocation;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.AppLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
class FileSystemViewService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileSystemViewService.class);

    /**
     * Evaluated once at class load by looking for "win" in the lower-cased os.name property. Both
     * network login and the drive-description logic depend on it.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");

    private final Supplier<SettingStore> settingStore;
    private final DataLocation dataLocationPathResolver;
    private final NetworkService networkService;
    private final StorageSystemService storageSystemService;

    @Autowired
    FileSystemViewService(Supplier<SettingStore> settingStore, DataLocation dataLocationPathResolver,
                          NetworkService networkService, StorageSystemService storageSystemService) {
        this.settingStore = settingStore;
        this.dataLocationPathResolver = dataLocationPathResolver;
        this.networkService = networkService;
        this.storageSystemService = storageSystemService;
    }

    FileDesc createFileDesc(Path path) {

        // Runs before the existence check so that, on Windows, a missing network path gets a login
        // attempt before Files.exists and canonicalization are evaluated.
        File file = prepareForCanonicalPathGet(path);

        FileDesc fileDesc = new FileDesc();

        boolean exists = Files.exists(path);
        fileDesc.setExists(exists);
        fileDesc.setFileSystem(exists);

        String canonicalPath = getCanonicalPath(file);
        fileDesc.setAbsolute(file.isAbsolute());
        // The id is the canonical path, so a client can send it back unchanged as the id parameter
        // of the file and files endpoints.
        fileDesc.setId(canonicalPath);

        boolean directory = Files.isDirectory(path);
        fileDesc.setDirectory(directory);
        fileDesc.setTraversable(directory);

        // A name count of zero means the path is only a root component, such as "C:\" or "/". It
        // counts as a drive only if its root string contains a colon: "C:\" is a drive, while "/"
        // is not.
        boolean isRoot = path.getNameCount() == 0;
        fileDesc.setRoot(isRoot);
        if (isRoot) {
            String systemDisplayName = path.getRoot().toString();
            fileDesc.setDrive(systemDisplayName.contains(":"));
            fileDesc.setSystemDisplayName(systemDisplayName);
            if(IS_WINDOWS && !NetworkPath.isNetworkPath(canonicalPath))
                fileDesc.setSystemTypeDescription("Local Disk");
        }
        else {
            // The parent comes from the canonical path, not from the input. For example,
            // "C:\a\..\b" canonicalizes to "C:\b" and gets parent "C:\".
            Path parent = Paths.get(canonicalPath).getParent();
            if(parent!=null)
                fileDesc.setParentFile(parent.toString());
            // getFileName is non-null here because non-root paths have at least one name element.
            fileDesc.setSystemDisplayName(path.getFileName().toString());

            fileDesc.setSystemTypeDescription(directory ? "File folder" : "File");
        }

        fileDesc.setCanonicalFile(canonicalPath);
        fileDesc.setPath(file.getPath());

        fileDesc.setWindows(IS_WINDOWS);

        fileDesc.setCanWrite(file.canWrite());

        return fileDesc;
    }

    FileDesc getDefaultDirectory() {

        // The default directory is the parent of the data location, which is resolved from the
        // settings current at the time of the call.
        Path path = getDataLocation().getParent();

        return createFileDesc(path);
    }

    FileDesc[] getRoots() {

        File[] files = File.listRoots();

        // Fetched once per call, so every root is checked against the same StorageSystem.
        StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore.get());

        return Arrays
                .stream(files)
                .filter(f -> !isFloppyDrive(f))
                .filter(f -> !isCdRom(storageSystem, f))
                .map(File::toPath)
                .map(this::createFileDesc)
                .toArray(FileDesc[]::new);
    }

    private boolean isFloppyDrive(File file) {
        if (IS_WINDOWS) {
            return FileSystemView.getFileSystemView().isFloppyDrive(file);
        }
        else {
            return false;
        }
    }

    private boolean isCdRom(StorageSystem storageSystem, File f) {
        TreePath path = storageSystem.getTreePathFactory().parse(f.getAbsolutePath());
        return DriveType.CDROM.equals(storageSystem.getDriveType(path));
    }

    FileDesc getHomeDirectory() {

        String homeDir = AppLayout.getInstallPath();

        return createFileDesc(Paths.get(homeDir));
    }

    FileDesc[] getFiles(Path dir) throws IOException {

        // Lists direct children only, not recursively. Try-with-resources closes the directory
        // stream. Files.list throws an IOException if dir is missing or is not a directory.
        try (Stream<Path> list = Files.list(dir)) {
            return list
                    .map(this::createFileDesc)
                    .toArray(FileDesc[]::new);
        }
    }

    Optional<FileDesc> getParentDirectory(Path path) {

        // getParent is purely lexical: "/a/b" gives "/a", while "/" and a bare "b" give null.
        // Relative paths are not resolved against the working directory first.
        Path parent = path.getParent();
        if (parent == null) {
            return Optional.empty();
        }

        FileDesc fileDesc = createFileDesc(parent);
        return Optional.of(fileDesc);
    }

    boolean isParent(Path folder, Path file) {
        Path parent = file.getParent();
        return parent != null && parent.equals(folder);
    }

    FileDesc getChild(Path path, String fileName) {
        return createFileDesc(path.resolve(fileName));
    }

    private Path getDataLocation() {
        return dataLocationPathResolver.resolvePath(settingStore.get());
    }

    private File prepareForCanonicalPathGet(Path path) {
        File file = path.toFile();

        // A login is attempted only when all three hold: the file is missing, the host is Windows,
        // and the absolute path is a network path.
        if (!file.exists() && IS_WINDOWS) {
            String absolutePath = file.getAbsolutePath();
            if (NetworkPath.isNetworkPath(absolutePath)) {
                networkService.login();
            }
        }

        return file;
    }

    private String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException | SecurityException ex) {
            // Falling back to the absolute path keeps the id and canonicalFile fields non-null
            // even when canonicalization fails.
            LOGGER.warn("Could not get canonical path", ex);
            return file.getAbsolutePath();
        }
    }
}
