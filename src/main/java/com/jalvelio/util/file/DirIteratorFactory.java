/*
 * Picks a directory lister on each call: the native Windows or Unix iterator when JRas reports the
 * native libraries loaded, otherwise a java.nio DirectoryStream wrapped in a private iterator that
 * yields NioFileInfo entries. The caller of createIterator owns the returned iterator and must
 * close it, while create drains one into a list and closes it itself. On the java.nio path, the
 * attributes of each entry are read once, without following links, and every getter answers from
 * that snapshot.
 */
package com.jalvelio.util.file;

import com.jalvelio.util.os.JRas;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Opens directory listings: through the native file calls where the native libraries are loaded,
 * else through java.nio.
 */
public final class DirIteratorFactory {
    private DirIteratorFactory() {
    }

    /**
     * @param filter a wildcard pattern for the entry names, e.g. "*.log"
     * @param allowJunctionPoints whether Windows junction points are listed
     */
    public static DirIterator createIterator(String directory, String filter, boolean allowJunctionPoints)
            throws IOException {
        if (JRas.isNativeLibrariesAvailable()) {
            if (OperatingSystem.isWindows()) {
                // Only the Windows lister gets a trailing separator added, so "C:\data" becomes
                // "C:\data\". The other two get the directory exactly as given.
                String dir = directory.endsWith(File.separator) ? directory : directory + File.separator;
                return new WinDirIterator(dir, filter, allowJunctionPoints);
            }
            return new LinuxDirIterator(directory, filter);
        }
        // On this path the filter is a java.nio glob, so "*.log" matches names ending in ".log"
        // and "*" matches every name.
        return new NioDirIterator(Paths.get(directory), filter);
    }

    /** Every entry of the directory, read at once. */
    public static List<FileInfo> create(String directory) throws IOException {
        List<FileInfo> result = new ArrayList<>();
        // The pattern "*" with junction points allowed makes the list hold every entry the lister
        // reports.
        DirIterator it = createIterator(directory, "*", true);
        try {
            while (it.hasMoreFiles()) {
                result.add(it.nextFile());
            }
        } finally {
            // Closing in finally releases the handle or stream even when nextFile throws part way
            // through.
            it.close();
        }
        return result;
    }

    /** Lists through java.nio; links are reported, not followed. */
    private static final class NioDirIterator implements DirIterator {
        private final DirectoryStream<Path> stream;
        private final Iterator<Path> entries;

        NioDirIterator(Path dir, String filter) throws IOException {
            // A DirectoryStream hands out its iterator only once, so it is taken here and kept for
            // both hasMoreFiles and nextFile.
            stream = Files.newDirectoryStream(dir, filter);
            entries = stream.iterator();
        }

        @Override
        public FileInfo nextFile() {
            // The explicit check gives the NoSuchElementException that the DirIterator contract
            // promises.
            if (!entries.hasNext()) {
                throw new NoSuchElementException();
            }
            Path path = entries.next();
            BasicFileAttributes attrs;
            try {
                // NOFOLLOW_LINKS makes a symbolic link report its own attributes, so isLink can be
                // true. If reading fails, attrs stays null, and the entry then reads as locked,
                // with size and time 0 and every other flag false.
                attrs = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException e) {
                attrs = null;
            }
            return new NioFileInfo(path, attrs);
        }

        @Override
        public boolean hasMoreFiles() {
            return entries.hasNext();
        }

        @Override
        public void close() {
            try {
                // A failure while closing is dropped, so close never throws.
                stream.close();
            } catch (IOException e) {
                // Nothing is left to release.
            }
        }
    }

    private static final class NioFileInfo implements FileInfo {
        private final Path path;
        private final BasicFileAttributes attrs;

        NioFileInfo(Path path, BasicFileAttributes attrs) {
            this.path = path;
            this.attrs = attrs;
        }

        @Override
        public File getFile() {
            return path.toFile();
        }

        @Override
        public String getFileName() {
            return path.getFileName().toString();
        }

        @Override
        public long getFileSize() {
            return attrs != null ? attrs.size() : 0;
        }

        @Override
        public String getPath() {
            return path.toString();
        }

        @Override
        public String getParentPath() {
            // An entry without a parent gives "" instead of null. For example, listing
            // Paths.get("") yields "a.txt" with no parent.
            return path.getParent() != null ? path.getParent().toString() : "";
        }

        @Override
        public boolean isDirectory() {
            return attrs != null && attrs.isDirectory();
        }

        @Override
        public boolean isHidden() {
            // An entry is hidden if its name starts with a dot or if File.isHidden says so, which
            // covers both naming and attribute conventions.
            return getFileName().startsWith(".") || path.toFile().isHidden();
        }

        @Override
        public boolean isLink() {
            return attrs != null && attrs.isSymbolicLink();
        }

        @Override
        public boolean isJunctionPoint() {
            // This lister cannot detect junction points.
            return false;
        }

        @Override
        public boolean isSpecialFile() {
            // isOther covers entries that are neither regular files, directories nor links, such
            // as devices, pipes and sockets.
            return attrs != null && attrs.isOther();
        }

        @Override
        public boolean isLocked() {
            // Locked here only means that the attributes could not be read.
            return attrs == null;
        }

        @Override
        public long getLastModified() {
            return attrs != null ? attrs.lastModifiedTime().toMillis() : 0;
        }
    }
}
