/*
 * Unix file built on NativeFile that reads directory entries through LinuxFileNatives. Each scan
 * opens a handle with nativeFindFirstFile, steps with nativeFindNextFile and closes the handle
 * with nativeFindClose when done. Listing methods skip the . and .. entries, skip links returned
 * by find-next, and stop after more than five read errors. Results go to a FileScanListener in
 * batches, flushed when a batch fills or a time limit passes, followed by a closing call marked
 * final. Subclasses supply how file info and child files are created.
 */
package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.filters.NativeFileFilter;
import com.jalvelio.agentframework.selection.filters.NativeFilenameFilter;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.file.nativefs.LinuxFileNatives;
import com.jalvelio.util.file.nativefs.NativeUnixFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UnixFile extends NativeFile {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnixFile.class);

    public UnixFile(final String pathname) {
        super(pathname);
    }

    public UnixFile(final String parent, final String child, final FileInfo info) {
        super(parent, child, info);
    }

    public UnixFile(final File parent, final String child, final FileInfo info) {
        super(parent, child, info);
    }

    /**
     * Links, as LinuxFileNatives reports them, are kept out of backups, as is any path whose
     * absolute form begins with /proc, such as /proc/1/status; everything else is allowed.
     */
    public static boolean allowBackup(final File file) {
        final String path = file.getAbsolutePath();
        if (LinuxFileNatives.nativeisLink(path)) {
            return false;
        }
        else if (path.startsWith("/proc")) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Used by readFileInfo for volume paths, which have no parent folder to search.
     */
    public abstract FileInfo createFileInfo();

    /**
     * Called by listFiles for each entry, with this file as parent and the entry's native data as
     * its info.
     */
    public abstract UnixFile createFile(File parent, String child, FileInfo fileInfo);

    /**
     * A volume gets its info from createFileInfo. Otherwise the parent folder is searched with
     * this file's name as the search spec, and the filled NativeUnixFile becomes the info. A path
     * with no parent gives null, and so does a search that throws FileNotFoundException, which is
     * also logged.
     */
    @Override
    protected FileInfo readFileInfo() {
        final String path = getPath();
        if (FileUtils.isVolume(path)) {
            return createFileInfo();
        }
        final String folder = getParent();
        if (folder == null) {
            return null;
        }
        final NativeUnixFile fdata = new NativeUnixFile(folder);
        try {
            final long handle = LinuxFileNatives.nativeFindFirstFile(folder, fdata, this.getFileName());
            final NativeUnixFile file = fdata;
            // The handle is closed right away, since only the first match, the entry for this
            // file, is wanted.
            LinuxFileNatives.nativeFindClose(handle);
            return file;
        }
        catch (FileNotFoundException e) {
            LOGGER.error("Could not read file info for " + getAbsolutePath(), e);
            return null;
        }
    }

    @Override
    public boolean allowBackup() {
        return allowBackup(this);
    }

    @Override
    public boolean isLink() {
        return LinuxFileNatives.nativeisLink(getAbsolutePath());
    }

    /**
     * Only a leading dot counts, e.g. ".profile" is hidden while "notes.txt" is not.
     */
    @Override
    public boolean isHidden() {
        return getName().indexOf('.') == 0;
    }

    /**
     * Returns the names of entries the filter accepts and reports them to the listener in batches
     * along the way. A directory that cannot be opened yields an empty array with no listener
     * call. The count field ends up holding the number of names returned.
     */
    @Override
    public String[] list(final FilenameFilter filter, final FileScanListener listener, final int batchSize) {
        // errors counts read failures across the whole listing; count tracks accepted names.
        int errors = 0;
        int count = 0;
        // The first flush is due FIRST_INTERVAL_MS from now. Each later wait is 1.5 times the one
        // before (1.5, 2.25, 3.375 times the first, truncated to whole milliseconds), capped at
        // MAX_INTERVAL_MS.
        long interval = FIRST_INTERVAL_MS;
        long timeout = System.currentTimeMillis() + interval;
        interval = (long) (interval * 1.5);

        // A null absolute path falls back to the current directory.
        String path = this.getAbsolutePath();
        if (path == null) {
            path = ".";
        }
        // The filter's own native pattern narrows the native search only for a
        // NativeFilenameFilter that is not combined; otherwise every entry is fetched with "*".
        // Either way, the Java filter is still applied to each name.
        final boolean useNativeFilter = filter instanceof NativeFilenameFilter && !((NativeFilenameFilter) filter).isCombinedFilter();
        final String spec = useNativeFilter ? ((NativeFilenameFilter) filter).getNativeFilter() : "*";

        NativeUnixFile fdata = new NativeUnixFile(path);
        try {
            ArrayList<String> result = new ArrayList<String>(batchSize);
            ArrayList<String> partial = new ArrayList<String>(batchSize);
            long handle = LinuxFileNatives.nativeFindFirstFile(path, fdata, spec);
            try {
                int fcount = 0;
                do {
                    final String fname = fdata.getFileName();
                    if (!fname.equals(".") && !fname.equals("..")) {
                        if (filter == null || (filter.accept(getParentFile(), fname))) {
                            partial.add(fname);
                            ++count;
                        }
                        if (this.count < 0) {
                            this.count = count;
                        }
                    }
                    // A batch is sent when the time limit passes or the batch reaches batchSize.
                    // Its names move into result, and a new list replaces partial rather than the
                    // old one being cleared.
                    if (timeout < System.currentTimeMillis() || partial.size() >= batchSize) {
                        fireFilenameScanTrigger(listener, false, partial);
                        result.addAll(partial);
                        partial = new ArrayList<String>(batchSize);
                        timeout = System.currentTimeMillis() + interval;
                        interval = (long) (interval * 1.5);
                        if (interval > MAX_INTERVAL_MS) {
                            interval = MAX_INTERVAL_MS;
                        }
                    }
                    // Fetches entries until one is not a link. Each IOException is logged and
                    // counted, and more than five across the whole listing end the scan by setting
                    // fdata to null.
                    do
                        try {
                            fdata = LinuxFileNatives.nativeFindNextFile(handle, path, fdata, spec);
                        }
                        catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                            if (++errors > 5) {
                                fdata = null;
                            }
                        }
                    while (fdata != null && fdata.isLink());
                    // Every 20th entry yields the thread, so long listings give other threads a
                    // turn.
                    if (++fcount % 20 == 0) {
                        Thread.yield();
                    }
                } while (fdata != null);
            }
            finally {
                LinuxFileNatives.nativeFindClose(handle);
            }
            // The remaining names go out in the closing call marked final, even when there are
            // none.
            fireFilenameScanTrigger(listener, true, partial);
            result.addAll(partial);
            this.count = result.size();
            return result.toArray(new String[result.size()]);
        }
        catch (FileNotFoundException e2) {
            return new String[0];
        }
    }

    /**
     * Builds File objects through createFile for entries the filter accepts and hands them to the
     * listener in batches; nothing is returned. Unlike list, the first entry is also checked for
     * being a link. An interrupt stops the scan, but the entries gathered so far are still sent in
     * the final call, and count holds the number of files reported.
     */
    @Override
    public void listFiles(final FileFilter filter, final FileScanListener listener, final int batchSize) {
        int errors = 0;
        long interval = FIRST_INTERVAL_MS;
        long timeout = System.currentTimeMillis() + interval;
        interval = (long) (interval * 1.5);

        String path = this.getAbsolutePath();
        if (path == null) {
            path = ".";
        }

        final boolean useNativeFilter = filter instanceof NativeFileFilter && !((NativeFileFilter) filter).isCombinedFilter();
        final String spec = useNativeFilter ? ((NativeFileFilter) filter).getNativeFilter() : "*";
        NativeUnixFile fdata = new NativeUnixFile(path);
        try {
            int fileCount = 0;
            ArrayList<File> partial = new ArrayList<File>(batchSize);
            long handle = LinuxFileNatives.nativeFindFirstFile(path, fdata, spec);
            try {
                do {

                    if (fdata != null && !fdata.isLink()) {
                        final String fileName = fdata.getFileName();
                        if (!fileName.equals(".") && !fileName.equals("..")) {
                            final File f = createFile(UnixFile.this, fileName, fdata);
                            if (filter == null || filter.accept(f)) {
                                partial.add(f);
                            }
                        }
                        if (timeout < System.currentTimeMillis() || partial.size() >= batchSize) {
                            fireFileScanTrigger(listener, false, partial);
                            fileCount += partial.size();
                            partial.clear();
                            timeout = System.currentTimeMillis() + interval;
                            interval = (long) (interval * 1.5);
                            if (interval > MAX_INTERVAL_MS) {
                                interval = MAX_INTERVAL_MS;
                            }
                        }
                    }
                    do
                        try {
                            fdata = LinuxFileNatives.nativeFindNextFile(handle, path, fdata, spec);
                        }
                        catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                            if (++errors > 5) {
                                fdata = null;
                            }
                        }
                    while (fdata != null && fdata.isLink());
                    // Thread.interrupted clears the flag; the catch below sets it again so callers
                    // still see the interrupt.
                    if (Thread.interrupted()) {
                        throw new InterruptedException("Listing files interrupted.");
                    }
                } while (fdata != null);
            }
            catch (InterruptedException e2) {
                LOGGER.info("Terminated file scan of " + path, (Throwable) e2);
                Thread.currentThread().interrupt();
            }
            finally {
                LinuxFileNatives.nativeFindClose(handle);
            }
            fireFileScanTrigger(listener, true, partial);
            fileCount += partial.size();
            this.count = fileCount;
        }
        catch (FileNotFoundException e3) {
            // A directory that cannot be opened still gets a final empty batch, so the listener
            // sees the scan end, and count becomes 0.
            fireFileScanTrigger(listener, true, new File[0]);
            this.count = 0;
        }
    }

    /**
     * Returns true at the first entry other than . or .., and links count here too. A directory
     * that cannot be opened, one with no other entries, or more than five read errors give false.
     */
    @Override
    public boolean checkHasChildren() {
        int errors = 0;

        String path = this.getAbsolutePath();
        if (path == null) {
            path = ".";
        }
        NativeUnixFile fdata = new NativeUnixFile(path);
        try {
            final long handle = LinuxFileNatives.nativeFindFirstFile(path, fdata, "*");
            try {
                do {
                    final String fname = fdata.getFileName();
                    if (!fname.equals(".") && !fname.equals("..")) {
                        return true;
                    }
                    try {
                        fdata = LinuxFileNatives.nativeFindNextFile(handle, path, fdata, "*");
                    }
                    catch (IOException e) {
                        LOGGER.error(e.getMessage(), e);
                        if (++errors > 5) {
                            fdata = null;
                        }
                    }
                } while (fdata != null);
                return false;
            }
            finally {
                LinuxFileNatives.nativeFindClose(handle);
            }
        }
        catch (FileNotFoundException e2) {
            return false;
        }
    }

    /**
     * Same walk as checkHasChildren, but only a directory entry counts, e.g. a folder holding only
     * plain files returns false.
     */
    @Override
    protected boolean checkHasSubFolders() {
        int errors = 0;

        String path = this.getAbsolutePath();
        if (path == null) {
            path = ".";
        }
        NativeUnixFile fdata = new NativeUnixFile(path);
        try {
            final long handle = LinuxFileNatives.nativeFindFirstFile(path, fdata, "*");
            try {
                do {
                    final String fname = fdata.getFileName();
                    if (fdata.isDirectory() && !fname.equals(".") && !fname.equals("..")) {
                        return true;
                    }
                    try {
                        fdata = LinuxFileNatives.nativeFindNextFile(handle, path, fdata, "*");
                    }
                    catch (IOException e) {
                        LOGGER.error(e.getMessage(), e);
                        if (++errors > 5) {
                            fdata = null;
                        }
                    }
                } while (fdata != null);
                return false;
            }
            finally {
                LinuxFileNatives.nativeFindClose(handle);
            }
        }
        catch (FileNotFoundException e2) {
            return false;
        }
    }
}
