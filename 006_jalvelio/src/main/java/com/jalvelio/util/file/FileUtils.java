package com.jalvelio.util.file;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.Cache;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.os.OsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

public class FileUtils {
    /**
     * Cache of type descriptions, keyed by file extension and limited to 100 entries.
     */
    private static final Map<String, String> typeDescriptions = new Cache<>(100);
    /**
     * Compared by reference at the lookup, so only this exact instance counts as the marker for a
     * miss.
     */
    private static final String UNKNOWN = "$UNKNOWN$";
    private static OsUtils                   osUtils;


    /**
     * Delete a directory with all its contents
     * @param directory The directory to remove
     * @throws IOException if the directory could not be deleted for some reason
     */
    public static void forceDirectoryDelete(File directory) throws IOException {
        //noinspection DuplicateStringLiteralInspection
        if (!directory.isDirectory())  throw new IOException("Indicated directory is not a directory");
        if (!directory.exists()) {
            throw new FileNotFoundException("Indicated directory does not exist");
        }
        // Contents go first because File.delete only removes empty directories. The callback keeps
        // the last file it tried, so the message names the one that failed.
        FileDeletionCallback fdc = new FileDeletionCallback();
        if (!FileUtils.eachFile(directory, fdc)) {
            throw new IOException("Could not delete " + fdc.deletedFile);
        }

        // This can only succeed once the walk above has emptied the directory.
        if (!directory.delete()) {
            //noinspection DuplicateStringLiteralInspection
            throw new IOException("Could not delete " + directory.getAbsolutePath());
        }
    }

    /**
     * Deletes every file it is handed. A false return stops the walk.
     */
    public static class FileDeletionCallback implements FileIterationCallback  {
        protected File deletedFile;

        /**
         * {@inheritDoc}
         */
        @Override
		public boolean handleFile(File f) {
            // Recorded before deleting, so a failure can be reported by name.
            deletedFile = f;
            return f.delete();
        }
    }

	/**
	 * Null is accepted and ignored. A failure to close is reported here only as a stack trace; the
	 * other close helpers drop it silently.
	 */
	public static void close(BufferedReader in) {
		if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // this shouldn't happen on closing
                e.printStackTrace();
            }
        }
	}

    public static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ioe) {
                // ignore - cannot do anything about it now
            }
        }
    }

    public static void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ioe) {
                // ignore - cannot do anything about it now
            }
        }
    }

    public static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) {
                // ignore - cannot do anything about it now
            }
        }
    }

    /**
     * Recursive, unfiltered, post-order walk over everything below dir. The directory itself is
     * not handed to the callback.
     */
    public static boolean eachFile(File dir, FileIterationCallback callback) {
        return eachFile(dir, callback, true, null);
    }
    /**
     * Post-order: a subdirectory's contents reach the callback before the subdirectory itself,
     * which is what lets deletion work. The first false from any callback abandons the rest of the
     * walk and is passed up. With a filter, recursion only enters directories the filter accepted.
     */
    public static final boolean eachFile(File dir, FileIterationCallback callback, boolean recurse, FileFilter filter) {
        int i;
        File[] files;
        if (filter != null) {
            files = dir.listFiles(filter);
        } else {
            files = dir.listFiles();
        }
        // listFiles gives null when dir is not a directory or cannot be read. That case counts as
        // empty, not as a failure.
        if (files == null)  return true;
        for (i = 0; i < files.length; i++) {
            if (recurse && files[i].isDirectory() && !eachFile(files[i], callback, true, filter)) {
                return false;
            }

            // Either way, every listed entry reaches the callback exactly once.
            if (files[i].isDirectory() && filter == null) {
                // if we have a filter we get a file only. the filter decides if we want to return directories
                // the same applies for null filters
                if (!callback.handleFile(files[i])) {
                    return false;
                }
            } else {
                // if the current file is a directory and we don't have a filter this statement is not reached
                // therefore, if we reach here either we have a filter or it's not a directory so we have a file
                if (!callback.handleFile(files[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pre-order: dir is handed to the callback first. A false for dir skips its contents but
     * returns true, so the parent carries on. When recursing, a subdirectory reaches the callback
     * once, as dir of the nested call, and not again from the loop below.
     */
    public static final boolean eachFilePreOrder(File dir, FileIterationCallback callback, boolean recurse, FileFilter filter) {
        int i;
        File[] files;
        if (!callback.handleFile(dir)) { // first handle this directory
            return true; // this directory was filtered out, we won't iterate within
        }

        // now handle the files in this directory
        if (filter != null) {
            files = dir.listFiles(filter);
        } else {
            files = dir.listFiles();
        }
        // A null listing counts as empty, as in eachFile.
        if (files == null)  return true;
        for (i = 0; i < files.length; i++) {
            if (recurse && files[i].isDirectory()) {
                if (!eachFilePreOrder(files[i], callback, true, filter)) {
                    return false;
                }
                continue; // already handed to the callback by the nested call
            }

            if (files[i].isDirectory() && filter == null) {
                // if we have a filter we get a file only. the filter decides if we want to return directories
                // the same applies for null filters
                if (!callback.handleFile(files[i])) {
                    return false;
                }
            } else {
                // if the current file is a directory and we don't have a filter this statement is not reached
                // therefore, if we reach here either we have a filter or it's not a directory so we have a file
                if (!callback.handleFile(files[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copy a file - copy the full content of the source file to the target
     * @param source The source file to be copied
     * @param target The taget file to copy the content to
     * @throws IOException if any occurs druing execution
     */
    public static final void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target, null, null);
    }

    /**
     * Copy a file - copy the full content of the source file to the target
     * @param source The source file to be copied
     * @param target The taget file to copy the content to
     * @param callback A <tt>FileIterationCallback</tt> object to be executed before each file is opened
     * @param buf A preallocated byte[] buffer can be provided, useful for allocation optimization
     *            in case of many files to be copied
     * @throws IOException if any occurs druing execution
     */
    public static void copyFile(File source, File target, FileIterationCallback callback, byte[] buf) throws IOException {
        // The callback's return value is ignored, so it cannot stop the copy.
        if (callback != null) callback.handleFile(source);
        try (FileInputStream in = new FileInputStream(source)) {
            // The target is created or truncated. Both streams are closed, output first, even when
            // the copy throws.
            try (FileOutputStream out = new FileOutputStream(target)) {
                copyStream(in, out, buf);
            }
        }
    }

    /**
     * Copy the full contents from an input stream to an output stream
     * @param in The IStream to copy the full content from
     * @param out The OStream to write the full content to
     * @param buf A preallocated byte[] buffer can be provided, useful for allocation optimization
     *            in case of many files to be copied
     * @throws IOException if any occurs druing execution
     */
    public static void copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
        // Defaults to 4096 bytes. A supplied buffer sets the chunk size and must hold at least one
        // byte.
        if(buf == null) buf = new byte[4096];
        int len;
        // read returns -1 only at end of stream. A short read just writes fewer bytes.
        while ((len = in.read(buf)) > -1) {
            out.write(buf, 0, len);
        }
        out.flush();
    }

    /**
     * Ensures a path string will end with a {@link java.io.File#separatorChar} separator
     * @param path The file path to check and format
     * @return The formatted path
     */
    public static String getMouldedPath(String path) {
    	//noinspection HardcodedFileSeparator,HardcodedFileSeparator
    	return path.charAt(path.length()-1) == File.separatorChar ? path : path + File.separatorChar;
    }

    /**
     * Looked up on first use and kept for every later call.
     */
    private static OsUtils getOSUtils() {
        if (osUtils == null) {
            osUtils = Manager.getInstance().getCoreFactory().getOSUtils();
        }
        return osUtils;
    }

    public static boolean isVolume(String path) {
        return getOSUtils().isVolume(path);
    }

    public static boolean isNetworkShare(String path) {
        return getOSUtils().isNetworkShare(path);
    }

    public static boolean isBackupDrive(String path) {
        return getOSUtils().isBackupDrive(path);
    }

    /**
     * Turns backslashes into forward slashes. A mixed pair collapses first, so "a\/b" gives "a/b"
     * rather than "a//b". Paths without a backslash come back untouched.
     */
    public static String normalizePath(String path) {
        if (path == null) return null;
        if (path.indexOf('\\') >= 0) {
            if (path.indexOf('/') >= 0) {
                path = path.replaceAll("\\\\/", "/").replaceAll("/\\\\", "/");
            }
            return path.replaceAll("\\\\", "/");
        } else {
            return path;
        }
    }

    public static String normalizeVolumeName(String volume) {
        return getOSUtils().normalizeVolumeName(volume);
    }

    public static String getDisplayName(File file) {
        return getOSUtils().getDisplayName(file);
    }


    public static String getExtension(File file) {
        return getOSUtils().getExtension(file);
    }

    public static String getSystemDisplayName(File file) {
        return getDisplayName(file);
    }

    /**
     * Upper-cases only the first character, e.g. "jpeg" gives "Jpeg". Empty and one-character
     * strings are fully upper-cased.
     */
    private static String firstUpper(String text) {
        if (text == null) return null;
        if (text.length() <= 1) return text.toUpperCase();
        char c = text.charAt(0);
        char C = Character.toUpperCase(c);
        return c == C ? text : C + text.substring(1);
    }

    /**
     * Order: directories, then files without an extension, then the cache, then the system view,
     * then a description built from the extension.
     */
    public static String getSystemTypeDescription(File file) {
        if (file.isDirectory()) {
            return isVolume(file.getAbsolutePath()) ? Shortcuts.$S("F_U_Volume") : Shortcuts.$S("F_U_Folder");
        }
        String ext = getExtension(file);
        if (ext == null) {
            return Shortcuts.$S("F_U_File");
        }

        String result = typeDescriptions.get(ext);
        // The marker counts as a miss, so the lookup goes on below.
        if (result == UNKNOWN) result = null;

        if (result != null) return result;
        if (result == null) {
            try {
                // An exception or a null from the system view both fall through to the built
                // description.
                result = FileSystemView.getFileSystemView().getSystemTypeDescription(file);
                if (result != null) {
                    typeDescriptions.put(ext, result);
                    return result;
                }
            } catch (Exception ex) {
                // Ignore exception
            }
            if (result == null) result = "";
            // Replaced at the end of the method, so the cache ends up holding the built text and
            // later calls skip the system view.
            typeDescriptions.put(ext, "");
        }

        // build a type description from the extension: short extensions in uppercase,
        // longer ones with the first letter uppercase
        //noinspection HardcodedFileSeparator
        if (ext.length() <= 3) {
	        // e.g. "txt" gives "TXT" followed by the lower-cased F_U_File text.
	        result = ext.toUpperCase() + (" " + Shortcuts.$S("F_U_File")).toLowerCase();
        } else {
	        // e.g. "jpeg" gives "Jpeg" followed by the lower-cased F_U_File text.
	        result = FileUtils.firstUpper(ext) + (" " + Shortcuts.$S("F_U_File")).toLowerCase();
        }
        typeDescriptions.put(ext, result);
        return result;
    }

    /**
     * Converts case of name string to lowercase if the operating system
     * is not case sensitive.  If the operating system is case sensitive,
     * returns the name string unchanged.
     * @param item The name string to match.
     * @return Case-converted search string.
     */
    public static String fixNameSearchCase(String item) {
        // Null passes through. Lower-casing makes names compare equal on systems that ignore case.
        if (item == null || OperatingSystem.isCaseSensitive()) {
            return item;
        }
        return item.toLowerCase();
    }

    /**
     * Converts case of each item in a List if the operating system is not case sensitive.
     * If the operating system is case sensitive, "items" is returned unchanged.
     * @param items The list containing items to convert.
     * @return The list with converted items (except if "items" was null).
     */
    public static List<String> fixNameSearchCase(List<String> items) {
        // Null, empty, or a case-sensitive system returns the same list instance. Otherwise a new
        // list comes back in the same order.
        if (items == null || items.size() == 0 || OperatingSystem.isCaseSensitive()) {
            return items;
        }

        List<String> result = new ArrayList<>(items.size());
        for (String item : items) {
            result.add(fixNameSearchCase(item));
        }
        return result;
    }

    /**
     * Converts case of each item in a Set if the operating system is not case sensitive.
     * If the operating system is case sensitive, "items" returned unchanged.
     *
     * @param items The Set containing items to convert.
     * @return A Set with converted items (except if "items" was null).
     */
    public static Set<String> fixNameSearchCase(Set<String> items) {
        // The result can be smaller than the input, e.g. {"A.txt", "a.txt"} gives {"a.txt"}.
        if (items == null || items.size() == 0 || OperatingSystem.isCaseSensitive()) {
            return items;
        }

        // use min of items.size*2 or 100
        Set<String> result = new HashSet<>(Math.min(items.size() * 2, 100));
        for (String item : items) {
            result.add(fixNameSearchCase(item));
        }
        return result;
    }

    /**
     * Force directory to be empty.
     * @param directory Directory being emptied.
     * @throws java.io.IOException If file access error occurs.
     */
    public static void forceDirectoryEmpty(File directory) throws IOException {
        // Anything that is not a directory is a silent no-op.
        if ( !directory.isDirectory() ) return;
        for(FileInfo f : Itq.from(DirIteratorFactory.create(directory.getAbsolutePath()))) {
            File file = f.getFile();
            // Subdirectories go whole. A plain file that fails to delete stays without any error.
            if ( f.isDirectory() ) FileUtils.forceDirectoryDelete(file);
            else file.delete();
        }
    }
}
