package com.jalvelio.util.file;

import com.jalvelio.agentframework.core.AppGlobals;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.Cache;
import com.jalvelio.util.file.nativefs.Win32FileNatives;
import com.jalvelio.util.invoke.Invoke;
import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.itql.Itq;
import com.jalvelio.util.os.OperatingSystem;
import com.jalvelio.util.os.OsUtils;
import com.jalvelio.util.text.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

public class FileUtils {

    private static final Logger log4j = Logger.getLogger(FileUtils.class);
    /**
     * Created with new String so the identity check in getSystemTypeDescription matches only this
     * instance and never an equal string literal.
     */
    private static final String UNKNOWN = new String("$UNKNOWN$");
    /**
     * Maps an extension to its description and is shared by all callers.
     */
    private static final Map<String, String> typeDescriptions = new Cache<String, String>(100);
    private static OsUtils osUtils;

    /**
     * Determine if this drive should be displayed to the user.
     */
    public static boolean isDisplayableDrive(String path) {
        if (OperatingSystem.isWindows()) {
            // Only drive roots such as "C:\" are checked. Two native drive type codes hide the
            // drive; every other path is displayable.
            if (path.endsWith(":\\")) {
                int driveType = Win32FileNatives.nativeDriveType(path);
                switch (driveType) {
                    case 4:
                        return false;
                    case 5:
                        return false;
                }
            }
        }
        return true;
    }

    public static void forceDirectoryDelete(File directory) throws IOException {
        if (!directory.isDirectory()) {
            throw new java.io.IOException("Indicated directory is not a directory");
        }
        if (!directory.exists()) {
            throw new FileNotFoundException("Indicated directory does not exist");
        }
        // Relies on the post-order walk of eachFile: every subdirectory is emptied before the
        // callback deletes it, and the root itself is removed last below.
        FileDeletionCallback fdc = new FileDeletionCallback();
        if (!eachFile(directory, fdc)) {
            // deletedFile holds the last entry handed to the callback, which is the one whose
            // delete failed.
            throw new IOException("Could not delete " + fdc.deletedFile);
        }
        if (!directory.delete()) {
            throw new IOException("Could not delete " + directory.getAbsolutePath());
        }
    }

    /**
     * Returns a StringBuffer containing the contents of a plain text file
     * Returns what was read so far on error
     */
    public static StringBuffer readTextFile(File textFile) {
        // Sizes the buffer from the file length in bytes, capped at Integer.MAX_VALUE. A
        // zero-length file gives an empty buffer.
        StringBuffer contents = new StringBuffer(textFile.length() <= Integer.MAX_VALUE ? ((int) textFile.length()) : Integer.MAX_VALUE);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(textFile));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine drops each line terminator and one '\n' is added back. So "a\r\nb"
                // comes out as "a\nb\n", with a newline after the last line too.
                contents.append(line).append('\n');
            }
        } catch (IOException e) {
            // On a read error the text read so far is returned instead of an exception. The
            // finally block still closes the reader.
            contents.trimToSize();
            return contents;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log4j.warn("Exception", e);
                }
            }
        }
        return contents;
    }

    public static void writeTextFile(File file, String text) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            writer.print(text);
        } catch (IOException e) {
            // Failures are only logged. The caller gets no sign that the write did not happen.
            log4j.warn("Exception", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    public static void close(BufferedReader in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static class FileDeletionCallback implements FileIterationCallback {

        protected File deletedFile;

        @Override
        public boolean handleFile(File f) {
            deletedFile = f;
            return f.delete();
        }
    }

    public static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Nothing to do here, really
            }
        }
    }

    public static void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Nothing to do here, really
            }
        }
    }

    public static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing to do here, really
            }
        }
    }

    public static boolean eachFile(File dir, FileIterationCallback callback) {
        return eachFile(dir, callback, true, null);
    }

    /**
     * Iterate over all of the individual files under <code>dir</code> and
     * invoke callback for each one. Directories are considered files and the
     * directories themselves will be passed to callback.
     *
     * @param dir Directory to start with
     * @param callback Callback to be invoked for each file
     * @param recurse If true, subdirs will be recursed. If not, they will
     * simply be passed to <code>callback</code>.
     * @param filter Filter to apply, or null to avoid filtering
     * @return false if callback returned false for any file, true if all of the
     * files were processed
     */
    public static final boolean eachFile(File dir, FileIterationCallback callback, boolean recurse, FileFilter filter) {
        File[] files;
        if (filter != null) {
            files = dir.listFiles(filter);
        } else {
            files = dir.listFiles();
        }
        // A directory that cannot be listed counts as fully processed.
        if (files == null) { // Can be null on I/O error or missing permissions
            return true;
        }
        for (int i = 0; i < files.length; i++) {
            // Children are visited before the entry itself, so a deleting callback reaches each
            // directory only after its contents were handled.
            if (recurse && files[i].isDirectory() && !eachFile(files[i], callback, true, filter)) {
                return false;
            }
            if (files[i].isDirectory() && filter == null) {
                if (!callback.handleFile(files[i])) {
                    return false;
                }
            } else {
                if (!callback.handleFile(files[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Iterate over the files under dir, but perform the callback on a
     * parent directory before performing it on subdirectories.
     * 
     * <br><br>Also worth noting that the callback method is called for
     * the directory BEFORE it is filtered, so it's suitable for applying
     * callbacks to directories that are excluded by the filter.
     *
     * @param dir Directory to start with
     * @param callback Callback to be invoked for each file
     * @param recurse If true, subdirs will be recursed. If not, they will
     * simply be passed to <code>callback</code>.
     * @param filter Filter to apply, or null to avoid filtering
     * @return false if callback returned false for any file below dir, true
     * otherwise
     */
    public static final boolean eachFilePreOrder(File dir, FileIterationCallback callback, boolean recurse, FileFilter filter) {
        // A false from the callback skips this directory's subtree but still reports true, so the
        // parent and sibling traversal carries on.
        if (!callback.handleFile(dir)) {
            return true;
        }
        File[] files;
        if (filter != null) {
            files = dir.listFiles(filter);
        } else {
            files = dir.listFiles();
        }
        if (files == null) { // Can be null on I/O error or missing permissions
            return true;
        }
        for (int i = 0; i < files.length; i++) {
            if (recurse && files[i].isDirectory()) {
                if (!eachFilePreOrder(files[i], callback, true, filter)) {
                    return false;
                }
            } else if (!callback.handleFile(files[i])) {
                return false;
            }
        }
        return true;
    }

    public static void copyDirectory(File sourceDir, File destDir, FileFilter filter, boolean recurse, FileIterationCallback callback) throws IOException {
        // The callback sees the source directory before anything under it is copied. Its return
        // value is ignored.
        callback.handleFile(sourceDir);

        if (!destDir.exists()) {
            // mkdir creates only the last path element, so the parent of destDir must already
            // exist.
            destDir.mkdir();
        }
        File[] children = null;
        if (filter == null) {
            children = sourceDir.listFiles();
        } else {
            children = sourceDir.listFiles(filter);
        }
        if (children == null) { // Can be null on I/O error or missing permissions
            return;
        }

        // One buffer is shared by all files copied directly in this directory. Each recursive call
        // makes its own.
        byte[] buf = new byte[4096];
        for (int i = 0; i < children.length; i++) {
            String name = children[i].getName();
            File destChild = new File(destDir, name);
            if (children[i].isDirectory()) {
                if (recurse) {
                    copyDirectory(children[i], destChild, filter, recurse, callback);
                }
            } else {
                copyFile(children[i], destChild, callback, buf);
            }
        }
    }

    /**
     * Returns a file in a path corresponding to the version number specified
     * @param base The base file 
     * @param version The version to use
     * @return A file based on the base and version provided
     */
    public static File getVersionedFile(File base, int version) {
        if (base == null) {
            throw new IllegalArgumentException("base argument is required");
        }
        String path = base.getAbsolutePath();
        int extPos = path.lastIndexOf('.');
        // Backslashes become slashes only to find the last separator. The swap is one character
        // for one, so the index also fits the original path.
        int dirPos = path.replaceAll("\\\\", "/").lastIndexOf('/');
        // A dot inside a directory name, or no dot at all, means no extension. "/a.d/report" gives
        // "/a.d/report_v2", while "/a/report.txt" gives "/a/report_v2.txt".
        if (extPos < 0 || extPos < dirPos) {
            return new File(path + "_v" + version);
        }
        return new File(path.substring(0, extPos) + "_v" + version + path.substring(extPos));
    }

    /**
     * Returns a backup file based on the file specified
     * @param file The file to base the backup name on
     * @return A new, available backup file
     */
    public static File getBackupFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file argument is required");
        }
        File folder = file.getParentFile();
        String name = file.getName();
        // Tries name.0 through name.99 and returns the first one that does not exist.
        for (int i = 0; i < 100; i++) {
            File result = new File(folder, name + "." + i);
            if (!result.exists()) {
                return result;
            }
        }
        // Reached only when all 100 slots are taken. This name is returned whether or not it
        // already exists.
        return new File(folder, name + ".100");
    }

    /**
     * Copies the file to a backup file of the same name with an extension of a
     * number, ranging from 0 to 100
     *
     * @param source The source file to backup
     */
    public static final void backupFile(File source) {
        backupFile(source, getBackupFile(source));
    }

    /**
     * Copies the file <tt>source</tt> to the file <tt>backup</tt>.
     *
     * @param source The source file to backup
     */
    public static final void backupFile(File source, File backup) {
        try {
            // A missing source is skipped silently. Any other failure is logged and never thrown.
            if (!source.exists()) {
                return;
            }
            copyFile(source, backup);
            Logger.getLogger(FileUtils.class).info(Shortcuts.$S("F_U_File_backed_up",
                    source.getAbsolutePath(), backup.getAbsolutePath()));
        } catch (Exception e) {
            Logger.getLogger(FileUtils.class).error(Shortcuts.$S("F_U_Backup_failed", source.getAbsolutePath(), backup.getAbsolutePath()));
        }
    }

    public static final void copyFile(File source, File dest) throws IOException {
        copyFile(source, dest, null, null);
    }

    public static void copyFile(File source, File target, FileIterationCallback callback, byte[] buf) throws IOException {
        if (callback != null) {
            callback.handleFile(source);
        }

        // Both streams are closed by try-with-resources even when the copy throws. An existing
        // target is truncated.
        try (
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target);) {

            copyStream(in, out, buf);
        }

    }

    /**
     * Copies the data from the input stream to the specified output stream.
     *
     * @param in Input Stream
     * @param out Output Stream
     * @param buf buffer used for the operation
     *
     * @throws IOException
     */
    public static void copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException {
        int len;
        if (buf == null) {
            buf = new byte[4096];
        }
        // read returns -1 only at end of stream, and a zero-length read just loops again. Neither
        // stream is closed here.
        while ((len = in.read(buf)) > -1) {
            out.write(buf, 0, len);
        }
        out.flush();
    }

    /**
     * Copies the data from the input stream to the specified output stream.
     *
     * @param in Input Stream
     * @param out Output Stream
     * @param buf buffer used for the operation
     * @param progressCallback callback for the progress indicator
     *
     * @throws IOException
     */
    public static final void copyStream(InputStream in, OutputStream out, byte[] buf, Operation<Long> progressCallback) throws IOException {
        if (progressCallback == null) {
            // A missing callback is replaced by a no-op, so the loop never has to check for null.
            progressCallback = Invoke.<Long>getNOP();
        }
        int len;
        long position = 0;
        if (buf == null) {
            buf = new byte[4096];
        }
        while ((len = in.read(buf)) > -1) {
            out.write(buf, 0, len);
            position += len;
            // Receives the running byte total after each write. Reads of 4096, 4096 and 100 bytes
            // report 4096, 8192 and 8292.
            progressCallback.perform(position);
        }
        out.flush();
    }

    /**
     * Returns the volume name with the path separator appended
     *
     * @deprecated
     */
    @Deprecated
    public static final String getVolume(String absolutePath) {
        if (OperatingSystem.isWindows()) {
            if (absolutePath.startsWith("\\\\")) {
                // For \\server\share\dir this finds the backslashes after "server" and "share" and
                // returns \\server\share\. With no backslash after the server name, firstIdx is
                // -1, the second search starts at 0, and the whole path is returned.
                int firstIdx = absolutePath.indexOf('\\', 2);
                int secondIdx = absolutePath.indexOf('\\', firstIdx + 1);
                if (secondIdx > 0) {
                    return absolutePath.substring(0, secondIdx + 1);
                }
                return absolutePath;
            }
            // Drive paths keep their first two characters, so C:\x gives "C:". Paths shorter than
            // two characters throw.
            return absolutePath.substring(0, 2);
        }
        if (OperatingSystem.isNetware()) {
            // NetWare volumes end at the first colon, so "SYS:dir" gives "SYS:".
            return absolutePath.substring(0, absolutePath.indexOf(':') + 1);
        }
        return "/";
    }

    /**
     * Returns the volume name
     */
    public static final String resolveVolumeName(String absolutePath) {
        if (!OperatingSystem.isWindows()) {
            return "/";
        }
        if (!absolutePath.startsWith("\\\\")) {
            return absolutePath.substring(0, 2);
        }
        int firstIdx = absolutePath.indexOf('\\', 2);
        int secondIdx = absolutePath.indexOf('\\', firstIdx + 1);
        if (secondIdx <= 0) {
            return absolutePath;
        }
        // Same split as getVolume but without the trailing backslash: \\server\share\dir gives
        // \\server\share.
        return absolutePath.substring(0, secondIdx);
    }

    public static boolean onDifferentDrives(String dir1, String dir2) {
        // Only Windows paths can be reported as on different drives. Other systems always get
        // false.
        if (OperatingSystem.isWindows()) {
            String dir1Volume = FileUtils.getVolume(dir1);
            String dir2Volume = FileUtils.getVolume(dir2);
            if (!dir1Volume.equals(dir2Volume)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkWriteAccessForDir(File f) {

        try {
            // Creating a real file is the test. Any IOException, including one for a missing
            // directory, means no write access.
            File file = File.createTempFile("a5bp", "tmp", f);
            file.delete();
            return true;
        } catch (IOException io) {
            return false;
        }
    }

    /**
     * Returns the given path with a trailing File.separatorChar added if it
     * doesn't exist
     *
     * @return A path with a trailing '/' or '\'
     */
    public static String getMouldedPath(String path) {
        // An empty path throws StringIndexOutOfBoundsException.
        return path.charAt(path.length() - 1) == File.separatorChar ? path : path + File.separatorChar;
    }

    private static OsUtils getOSUtils() {
        // Resolved on first use, so Manager must have its core factory ready before any
        // OS-dependent helper is called.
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
     * Replaces all differences in the path slashes to forward slashes. Does NOT
     * replace UNC path double slashes.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        // Check to see if there will be any changes - prevents unnecessary regex replacements
        if (path.indexOf('\\') >= 0) {
            // Must fix cases of "\\/" and "/\\"
            if (path.indexOf('/') >= 0) {
                // Mixed pairs are collapsed first, so dir\/file becomes "dir/file" and not
                // "dir//file". A leading \\ of a UNC path still becomes "//".
                path = path.replaceAll("\\\\/", "/").replaceAll("/\\\\", "/");
            }
            return path.replaceAll("\\\\", "/"); // Replace remaining backslashes with forward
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

    private static String firstUpper(String text) {
        if (text == null) {
            return null;
        } else if (text.length() <= 1) {
            return text.toUpperCase();
        }
        char c = text.charAt(0);
        char upper = Character.toUpperCase(c);
        // Returns the same instance when the first character is already upper case.
        return c != upper ? upper + text.substring(1) : text;
    }

    /**
     * Returns the information the system provides about the file
     * types, e.g. &quot;Microsoft Word Document&quot;
     */
    public static String getSystemTypeDescription(File file) {
        if (file.isDirectory()) {
            if (FileUtils.isVolume(file.getAbsolutePath())) {
                return Shortcuts.$S("F_U_Volume");
            }
            return Shortcuts.$S("F_U_Folder");
        }
        String ext = getExtension(file);
        if (ext == null) {
            return Shortcuts.$S("F_U_File");
        }
        // Try to get from the cache
        String result = typeDescriptions.get(ext);
        // Identity, not equals: only the UNKNOWN instance itself counts as a cache miss here.
        if (result == UNKNOWN) {
            result = null;
        }
        if (result != null) {
            return result;
        }
        // Try to get the description from the system
        if (result == null) {
            try {
                result = FileSystemView.getFileSystemView().getSystemTypeDescription(file);
                if (result != null) {
                    typeDescriptions.put(ext, result);
                    return result;
                }
            } catch (Exception e) {
                // ignore - fall through to the following
            }

            // At this point, the extension is unknown so cache an empty string to signify this
            if (result == null) {
                result = ""; // Nothing found
            }
            typeDescriptions.put(ext, "");
            // Fall through to last option
        }

        // Short extensions are shown fully in upper case and longer ones get only a capital first
        // letter. "txt" becomes "TXT" and "docx" becomes "Docx", each followed by a space and the
        // lowercased F_U_File text.
        if (ext.length() <= 3) {
            result = ext.toUpperCase() + (" " + Shortcuts.$S("F_U_File")).toLowerCase();
        } else {
            result = firstUpper(ext) + (" " + Shortcuts.$S("F_U_File")).toLowerCase();
        }
        // Replaces the empty entry stored just above, so later calls for this extension find this
        // fallback in the cache and return it directly.
        typeDescriptions.put(ext, result);
        return result;
    }

    private static String[] buildPath(int firstElementLength, String path) {
        List<String> result = new ArrayList<String>(20);
        if (firstElementLength > 0) {
            // The first element is kept whole. The rest is split on either separator, and
            // StringTokenizer never yields empty tokens.
            if (firstElementLength >= path.length()) {
                return new String[]{path};
            }
            result.add(path.substring(0, firstElementLength));
            path = path.substring(firstElementLength);
        }
        StringTokenizer tokens = new StringTokenizer(path, "\\/");
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            if (token.length() > 0) {
                result.add(token);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Splits a full file path into its components. For example:
     *
     * <pre>
     * c:\temp becomes string[]{"c:", "temp"}.
     * </pre>
     *
     * UNC paths are also supported:
     *
     * <pre>
     * \\Server\Share\dir1\dir2 becomes string[]{"\\Server", "Share", "dir1", "dir2"}.
     * </pre>
     *
     * @param path Full path to a file or directory
     * @return A string array containing all of the elements of the path
     */
    public static String[] splitFilePath(String path) {
        if (path == null) {
            return new String[0]; // Return an empty string array if there is no path
        }
        if (path.startsWith("\\\\") || path.startsWith("//")) {
            // The first element runs to the separator after the server name, so \\Server\Share\dir
            // starts with \\Server. Without a further separator the whole path is one element.
            int pos = path.indexOf('/', 2);
            int p2 = path.indexOf('\\', 2);
            if (pos < 0) {
                pos = path.length();
            }
            if (p2 < 0) {
                p2 = path.length();
            }
            pos = Math.min(pos, p2);
            return buildPath(pos, path);
        }
        if (isVolume(path)) {
            return new String[]{path};
        }
        // A single leading separator becomes its own element: "/usr/bin" gives {"/", "usr",
        // "bin"}.
        if (path.indexOf('/') == 0 || path.indexOf('\\') == 0) {
            return buildPath(1, path);
        }
        return buildPath(0, path);
    }

    public static boolean isSubPath(String fullPath, String path) {
        String[] fullPathArray = splitFilePath(fullPath);
        String[] pathArray = splitFilePath(path);
        return isSubPath(fullPathArray, pathArray);
    }

    /**
     * True when pathArray is a leading part of fullPathArray, including equal arrays and an empty
     * pathArray. Elements are compared exactly.
     */
    public static boolean isSubPath(String[] fullPathArray, String[] pathArray) {
        if (pathArray.length > fullPathArray.length) {
            return false;
        }
        for (int i = 0; i < pathArray.length; i++) {
            if (!pathArray[i].equals(fullPathArray[i])) {
                return false;
            }
        }
        return true;
    }

    public static File getUserHomeFolder() {
        String path = AppGlobals.getProperty("user.home");
        // Returns null when user.home has no text. Otherwise the path ends in a separator.
        if (StringUtils.hasText(path)) {
            return new File(getMouldedPath(path));
        }
        return null;
    }

    public static File getUserDocumentsFolder() {
        String path = AppGlobals.getProperty("user.docs.path");
        if (!StringUtils.hasText(path)) {
             // Falls back to the home folder, which may itself be null.
             return getUserHomeFolder();
        }
        return new File(getMouldedPath(path));
    }

    public static String[] toTreePath(String path) {
        if (path == null) {
            return null;
        }
        if (isVolume(path)) { // Handle volume
            return new String[]{path};
        }

        path = path.replaceAll("\\\\", "/"); // Replace back slash with forward slash

        // Server and share stay together: "//srv/share/a/b" gives {"//srv/share", "a", "b"}. With
        // fewer than two separators after the "//", the whole path is returned as one element.
        if (path.startsWith("//")) { // Handle UNC path
            int pos = path.indexOf('/', 2);
            if (pos < 0) {
                return new String[]{path};
            }
            pos = path.indexOf('/', pos + 1);
            if (pos < 0) {
                return new String[]{path};
            }
            String[] sub = path.substring(pos + 1).split("/");
            String[] result = new String[sub.length + 1];
            result[0] = path.substring(0, pos); // Server and share form the first element
            System.arraycopy(sub, 0, result, 1, sub.length);
            return result;
        } else { // Handle local path
            String[] parts = path.split("/");
            // split drops trailing empty strings, so a path made only of slashes yields no parts
            // and null is returned.
            if (parts == null || parts.length == 0) {
                return null;
            }
            for (int i = 0; i < parts.length; i++) {
                // An empty part, such as the one before a leading slash, is replaced by this OS's
                // root name.
                if (parts[i] == null || parts[i].length() == 0) {
                    if (OperatingSystem.isWindows()) {
                        parts[i] = "C:";
                    } else {
                        parts[i] = "/";
                    }
                } else if (isVolume(parts[i])) {
                    parts[i] = normalizeVolumeName(parts[i]);
                }
            }
            return parts;
        }
    }

    public static String fixNameSearchCase(String item) {
        if (item != null && !OperatingSystem.isCaseSensitive()) {
            return item.toLowerCase();
        }
        return item;
    }

    public static List<String> fixNameSearchCase(List<String> items) {
        // Returns the same instance when nothing would change, otherwise a new list. The input is
        // never modified.
        if (items == null || items.size() == 0 || OperatingSystem.isCaseSensitive()) {
            return items;
        }
        List<String> result = new ArrayList<String>(items.size());
        for (String item : items) {

            result.add(fixNameSearchCase(item));
        }
        return result;
    }

    public static Set<String> fixNameSearchCase(Set<String> items) {
        if (items == null || items.size() == 0 || OperatingSystem.isCaseSensitive()) {
            return items;
        }
        // Lowercasing can merge entries, so "A" and "a" become one and the result may be smaller
        // than the input.
        Set<String> result = new HashSet<String>(Math.min(items.size() * 2, 100));
        for (String item : items) {
            result.add(fixNameSearchCase(item));
        }
        return result;
    }
    
    
    /**
     * Ensure the passed directory is empty. All files within the directory are deleted.
     * If a subdirectory cannot be deleted, an exception is thrown.
     * @param directory
     * @throws IOException 
     */
    public static void forceDirectoryEmpty(File directory) throws IOException {
        // A path that is not a directory, including a missing one, is left alone without error.
        if (directory.isDirectory()) {
            // Subdirectories go through forceDirectoryDelete, which throws if anything below
            // cannot be removed. A failed delete of a plain file is ignored and the loop goes on.
            for (FileInfo f : Itq.from(DirIteratorFactory.create(directory.getAbsolutePath()))) {
                File file = f.getFile();
                if (f.isDirectory()) {
                    forceDirectoryDelete(file);                    
                } else {
                    file.delete();
                }
            }
        }
    }
}
