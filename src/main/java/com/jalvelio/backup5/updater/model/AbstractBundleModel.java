/*
 * Extracts the entries of a bundle jar to disk as directed by UnpackCommand objects. unpack walks
 * every jar entry, skips those whose base file name is in the exclude list, and passes the entry
 * to each command that claims it. A claimed directory entry is created, and a claimed file entry
 * is copied over any existing file after its parent directory is made. An entry claimed by several
 * commands is written once for each of them.
 */
package com.jalvelio.backup5.updater.model;

import com.jalvelio.backup5.updater.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class AbstractBundleModel implements BundleModel {

    private final BundleId id;
    private final File file;
    private final Logger logger;
    private final List<String> excludeFiles;

    AbstractBundleModel(BundleId id, File file, Logger logger, List<String> excludeFiles) {
        this.id = id;
        this.file = file;
        this.logger = logger;
        this.excludeFiles = excludeFiles;
    }

    @Override
    public BundleId getId() {
        return id;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void unpack(UnpackCommand... commands) throws IOException {
        try (JarFile jarFile = new JarFile(file)) {
            Enumeration<JarEntry> en = jarFile.entries();
            while (en.hasMoreElements()) {
                JarEntry jarEntry = en.nextElement();
                String name = jarEntry.getName();
                // Only the last path element is compared, so "a5backup.properties" excludes
                // "conf/a5backup.properties" and that name in any other directory.
                if (!excludeFiles.contains(new File(name).getName())) {
                    for (UnpackCommand command : commands) {
                        if (command.appliesTo(name)) {
                            File targetFile = command.getTargetFile(name);
                            unpackEntry(jarFile, jarEntry, targetFile);
                        }
                    }
                }
            }
        }
    }

    private void unpackEntry(JarFile jarFile, ZipEntry entry, File targetFile) throws IOException {
        if (entry.isDirectory()) {
            createDirectory(targetFile);
        }
        else {
            copyFile(jarFile, entry, targetFile);
        }
    }

    private void createDirectory(File targetFile) throws IOException {
        if (targetFile.isDirectory()) {
            // Nothing to do
            return;
        }
        String targetPath = targetFile.getAbsolutePath();
        logger.info("Creating directory " + targetPath);
        // mkdirs returns false when the directory appeared in the meantime, so rechecking
        // isDirectory treats that case as success rather than an error.
        if (!targetFile.mkdirs() && !targetFile.isDirectory()) {
            throw new IOException("Could not create directory " + targetPath);
        }
    }

    private void copyFile(JarFile jarFile, ZipEntry entry, File targetFile) throws IOException {
        // The parent is created first because Files.copy does not create missing directories.
        createDirectory(targetFile.getParentFile());
        logger.info("Writing " + targetFile.getAbsolutePath());
        try (InputStream in = jarFile.getInputStream(entry)) {
            Files.copy(in, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
