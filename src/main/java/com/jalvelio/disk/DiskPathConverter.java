/*
 * Classifies one filesystem entry as a scan entry by reading its basic attributes without
 * following symbolic links, so a link is reported as a link and not as its target. Symlinks,
 * regular files and directories map to item link, item and node. A directory whose tree path is in
 * the mount point set becomes a node link instead. Any other kind of entry, and any failure to
 * read attributes, yields a ScanError. Modification times are converted to milliseconds.
 */
package com.jalvelio.disk;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DiskPathConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskPathConverter.class);

    /**
     * Every scan entry built here gets zero as its change time.
     */
    private static final long changeTime = 0;

    private final StringResource strRes;
    private final FileService fileService;

    DiskPathConverter(@Nonnull StringResource strRes, @Nonnull FileService fileService) {
        // Only strRes is checked here. fileService is stored as given.
        Preconditions.checkNotNull(strRes, "strRes");
        this.strRes = strRes;
        this.fileService = fileService;
    }

    ScanEntry pathToEntry(TreePath treePath, String physicalPath, Path path, Set<TreePath> mountPoints) {
        // treePath and path must be non-null or a NullPointerException is thrown. physicalPath is
        // passed into the result unchanged.
        Preconditions.checkNotNull(treePath, "treePath must have a value");
        Preconditions.checkNotNull(path, "path must have a value");
        try {
            final BasicFileAttributes attrs = fileService.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // "Other" means none of regular file, directory or symlink, such as a device or a
            // pipe. Such entries are logged and reported as UnknownEntry.
            if (attrs.isOther()) {
                LOGGER.warn(strRes.getString("skipping.entry"), path);
                return new ScanError(treePath, ScanError.ErrorType.UnknownEntry, ExtraMap.empty());
            } else if (attrs.isSymbolicLink()) {
                return new ScanItemLink(treePath, physicalPath, changeTime, attrs.lastModifiedTime().to(TimeUnit.MILLISECONDS), ExtraMap.empty());
            } else if (attrs.isRegularFile()) {
                return new ScanItem(treePath, physicalPath, changeTime, attrs.lastModifiedTime().to(TimeUnit.MILLISECONDS), attrs.size(), ExtraMap.empty());
            } else if (attrs.isDirectory()) {
                // mountPoints is consulted only for directories. For example, a directory whose
                // tree path is listed there is reported as a ScanNodeLink and not as a ScanNode.
                if (mountPoints.contains(treePath)) {
                    return new ScanNodeLink(treePath, physicalPath, changeTime, attrs.lastModifiedTime().to(TimeUnit.MILLISECONDS), ExtraMap.empty());
                } else {
                    return new ScanNode(treePath, physicalPath, changeTime, attrs.lastModifiedTime().to(TimeUnit.MILLISECONDS), ExtraMap.empty());
                }
            } else {
                // Reached only when the attributes report none of the four kinds.
                LOGGER.warn(strRes.getString("skipping.entry"), path);
                return new ScanError(treePath, ScanError.ErrorType.UnknownEntry, ExtraMap.empty());
            }
        } catch (IOException e) {
            // An IOException is logged with the joined tree path and returned as a ScanError, so
            // this method never throws it.
            LOGGER.error(strRes.getString("error.reading.file.attributes.for"), treePath.getFullPath(Joiner.on(File.separatorChar)), e);
            return ScanError.forException(treePath, e);
        }
    }
}
