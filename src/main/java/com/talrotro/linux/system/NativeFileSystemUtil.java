/*
 * Calls libc through a JNA interface whose methods declare LastErrorException. A failing call
 * therefore throws that exception with errno instead of returning -1, and each public method turns
 * it into an IOException subtype in toIOException. Inode flags go through a file descriptor opened
 * without following links and closed in a finally block. Extended attribute names cross into C as
 * zero-terminated byte arrays, and lists and values are fetched with a size query followed by a
 * fill call. LinkOption.NOFOLLOW_LINKS selects the l-prefixed libc variants.
 */
package com.talrotro.linux.system;

import com.google.common.collect.ImmutableList;
import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Linux file system calls that java.nio lacks: inode flags (lsattr/chattr), extended attributes,
 * ownership and times of symbolic links, and device and FIFO nodes. Calls go to libc through JNA;
 * a failure becomes an IOException that names the errno.
 */
public final class NativeFileSystemUtil {
    /**
     * Linux errno values that toIOException maps to specific exceptions.
     */
    private static final int ENOENT = 2;
    private static final int EACCES = 13;
    private static final int EPERM = 1;
    private static final int ENOTTY = 25;
    private static final int ELOOP = 40;
    private static final int ENODATA = 61;
    private static final int EOPNOTSUPP = 95;

    /**
     * Octal open flags of Linux. With O_NOFOLLOW, opening a symbolic link fails with ELOOP, and
     * O_NONBLOCK keeps the open of a FIFO or device from blocking.
     */
    private static final int O_RDONLY = 0;
    private static final int O_NONBLOCK = 04000;
    private static final int O_NOFOLLOW = 0400000;
    /**
     * ioctl request codes that read and write the inode flag word.
     */
    private static final long FS_IOC_GETFLAGS = 0x80086601L;
    private static final long FS_IOC_SETFLAGS = 0x40086602L;
    /**
     * AT_FDCWD makes utimensat resolve a relative path against the current directory.
     */
    private static final int AT_FDCWD = -100;
    private static final int AT_SYMLINK_NOFOLLOW = 0x100;
    /**
     * Placed in tv_nsec, this tells utimensat to leave that timestamp unchanged.
     */
    private static final long UTIME_OMIT = (1L << 30) - 2L;
    /**
     * File-type bits that the mknod wrappers combine with the permission bits.
     */
    private static final int S_IFCHR = 0020000;
    private static final int S_IFBLK = 0060000;

    /**
     * JNA binds each method to the libc symbol of the same name. Declaring LastErrorException
     * makes a failing call throw with its errno.
     */
    private interface CLib extends Library {
        CLib INSTANCE = Native.load("c", CLib.class);

        int open(String path, int flags) throws LastErrorException;

        int close(int fd) throws LastErrorException;

        int ioctl(int fd, long request, IntByReference arg) throws LastErrorException;

        /**
         * Sizes are long, which matches ssize_t and size_t on 64-bit Linux.
         */
        long listxattr(String path, byte[] list, long size) throws LastErrorException;

        long llistxattr(String path, byte[] list, long size) throws LastErrorException;

        long getxattr(String path, byte[] name, byte[] value, long size) throws LastErrorException;

        long lgetxattr(String path, byte[] name, byte[] value, long size) throws LastErrorException;

        int setxattr(String path, byte[] name, byte[] value, long size, int flags) throws LastErrorException;

        int lsetxattr(String path, byte[] name, byte[] value, long size, int flags) throws LastErrorException;

        int removexattr(String path, byte[] name) throws LastErrorException;

        int lremovexattr(String path, byte[] name) throws LastErrorException;

        int utimensat(int dirfd, String path, Timespec[] times, int flags) throws LastErrorException;

        int chmod(String path, int mode) throws LastErrorException;

        int chown(String path, int uid, int gid) throws LastErrorException;

        int lchown(String path, int uid, int gid) throws LastErrorException;

        int mknod(String path, int mode, long dev) throws LastErrorException;

        int mkfifo(String path, int mode) throws LastErrorException;
    }

    /**
     * struct timespec of 64-bit Linux.
     */
    @Structure.FieldOrder({"tv_sec", "tv_nsec"})
    public static class Timespec extends Structure {
        // Two 64-bit fields give the struct timespec layout on 64-bit Linux.
        public long tv_sec;
        public long tv_nsec;
    }

    private NativeFileSystemUtil() {
    }

    /**
     * The inode flags of the file (FS_IOC_GETFLAGS). Symbolic links, special files and file
     * systems without flags raise OperationNotSupportedException.
     */
    public static int getAttributes(String path) throws IOException {
        // Opened before the try block, so a failed open leaves no descriptor for the finally block
        // to close.
        int fd = open(path);
        try {
            IntByReference flags = new IntByReference();
            // File systems without inode flags answer ENOTTY or EOPNOTSUPP, which become
            // OperationNotSupportedException.
            CLib.INSTANCE.ioctl(fd, FS_IOC_GETFLAGS, flags);
            return flags.getValue();
        } catch (LastErrorException ex) {
            throw toIOException(ex, path);
        } finally {
            CLib.INSTANCE.close(fd);
        }
    }

    public static void setAttributes(Path path, int flags) throws IOException {
        int fd = open(path.toString());
        try {
            // Replaces the whole flag word. To change one flag, read the word with getAttributes,
            // change the bit and pass the result.
            CLib.INSTANCE.ioctl(fd, FS_IOC_SETFLAGS, new IntByReference(flags));
        } catch (LastErrorException ex) {
            throw toIOException(ex, path.toString());
        } finally {
            CLib.INSTANCE.close(fd);
        }
    }

    private static int open(String path) throws IOException {
        try {
            return CLib.INSTANCE.open(path, O_RDONLY | O_NONBLOCK | O_NOFOLLOW);
        } catch (LastErrorException ex) {
            throw toIOException(ex, path);
        }
    }

    public static List<XAttr> getExtendedAttributes(Path path, LinkOption... options) throws IOException {
        return getExtendedAttributes(path.toString(), options);
    }

    /**
     * All extended attributes of the file, in the order the file system lists them.
     */
    public static List<XAttr> getExtendedAttributes(String path, LinkOption... options) throws IOException {
        boolean follow = follows(options);
        try {
            // The first call passes a null buffer and size 0 to learn the length of the name list.
            // If the list grows before the second call, that call fails with ERANGE, which becomes
            // a plain IOException.
            byte[] names = new byte[(int) (follow ? CLib.INSTANCE.listxattr(path, null, 0) : CLib.INSTANCE.llistxattr(path, null, 0))];
            int length = (int) (follow ? CLib.INSTANCE.listxattr(path, names, names.length) : CLib.INSTANCE.llistxattr(path, names, names.length));
            ImmutableList.Builder<XAttr> attributes = ImmutableList.builder();
            // Walks the NUL-separated list. For "user.a\0user.b\0" (length 14), the first name
            // spans bytes 0–6, the next starts at 7 and spans 7–13, and start then reaches 14,
            // which ends the loop.
            for (int start = 0, end; start < length; start = end + 1) {
                for (end = start; names[end] != 0; end++) {
                    // find the end of this zero-terminated name
                }
                byte[] name = Arrays.copyOfRange(names, start, end + 1);
                // The same size-then-fill pattern as the list: an empty value gives a zero-length
                // array.
                byte[] value = new byte[(int) (follow ? CLib.INSTANCE.getxattr(path, name, null, 0) : CLib.INSTANCE.lgetxattr(path, name, null, 0))];
                int valueLength = (int) (follow ? CLib.INSTANCE.getxattr(path, name, value, value.length) : CLib.INSTANCE.lgetxattr(path, name, value, value.length));
                // Copies only valueLength bytes, in case the value shrank between the two calls.
                attributes.add(new XAttr(Arrays.copyOf(name, name.length - 1), Arrays.copyOf(value, valueLength)));
            }
            return attributes.build();
        } catch (LastErrorException ex) {
            throw toIOException(ex, path);
        }
    }

    /**
     * Writes each attribute; flags are those of setxattr (0 creates or replaces).
     */
    public static void setExtendedAttributes(Path path, List<XAttr> attributes, int flags, LinkOption... options) throws IOException {
        boolean follow = follows(options);
        try {
            for (XAttr attribute : attributes) {
                // XAttr keys are kept without the terminating zero, so one is added for C.
                byte[] name = zeroTerminated(attribute.getKey());
                byte[] value = attribute.getValue();
                if (follow) {
                    // Attributes are written one at a time, so a failure stops at that attribute
                    // and leaves the earlier ones written.
                    CLib.INSTANCE.setxattr(path.toString(), name, value, value.length, flags);
                } else {
                    CLib.INSTANCE.lsetxattr(path.toString(), name, value, value.length, flags);
                }
            }
        } catch (LastErrorException ex) {
            throw toIOException(ex, path.toString());
        }
    }

    public static void removeExtendedAttribute(Path path, byte[] key, LinkOption... options) throws IOException {
        try {
            if (follows(options)) {
                CLib.INSTANCE.removexattr(path.toString(), zeroTerminated(key));
            } else {
                CLib.INSTANCE.lremovexattr(path.toString(), zeroTerminated(key));
            }
        } catch (LastErrorException ex) {
            throw toIOException(ex, path.toString());
        }
    }

    /**
     * Sets the modification time, leaving the access time as it is.
     */
    public static void setLastModified(Path path, long lastModifiedMs, LinkOption... options) throws IOException {
        // toArray(2) allocates the two structs contiguously, as utimensat expects: index 0 is the
        // access time and index 1 the modification time.
        Timespec[] times = (Timespec[]) new Timespec().toArray(2);
        times[0].tv_nsec = UTIME_OMIT;
        // floorDiv and floorMod keep tv_nsec non-negative before the epoch. For example, -1 ms
        // gives tv_sec -1 and tv_nsec 999000000, and 1500 ms gives 1 and 500000000.
        times[1].tv_sec = Math.floorDiv(lastModifiedMs, 1000L);
        times[1].tv_nsec = Math.floorMod(lastModifiedMs, 1000L) * 1_000_000L;
        try {
            // AT_SYMLINK_NOFOLLOW sets the time of the link itself rather than that of its target.
            CLib.INSTANCE.utimensat(AT_FDCWD, path.toString(), times, follows(options) ? 0 : AT_SYMLINK_NOFOLLOW);
        } catch (LastErrorException ex) {
            throw toIOException(ex, path.toString());
        }
    }

    /**
     * chmod has no link variant here and always acts on the target of a link.
     */
    public static void chmod(Path path, int mode) throws IOException {
        try {
            CLib.INSTANCE.chmod(path.toString(), mode);
        } catch (LastErrorException ex) {
            throw toIOException(ex, path.toString());
        }
    }

    public static void chown(Path path, int uid, int gid, LinkOption... options) throws IOException {
        try {
            if (follows(options)) {
                CLib.INSTANCE.chown(path.toString(), uid, gid);
            } else {
                CLib.INSTANCE.lchown(path.toString(), uid, gid);
            }
        } catch (LastErrorException ex) {
            throw toIOException(ex, path.toString());
        }
    }

    public static void mknodBlock(Path path, int mode, DeviceNumber device) throws IOException {
        // Masking to 07777 drops any type bits the caller passed. For example, 0100644 becomes
        // 0644 | S_IFBLK = 0060644.
        mknod(path, (mode & 07777) | S_IFBLK, device);
    }

    public static void mknodCharacter(Path path, int mode, DeviceNumber device) throws IOException {
        mknod(path, (mode & 07777) | S_IFCHR, device);
    }

    private static void mknod(Path path, int mode, DeviceNumber device) throws IOException {
        try {
            // The major and minor numbers are packed the way glibc's makedev packs them.
            CLib.INSTANCE.mknod(path.toString(), mode, device.toDevT());
        } catch (LastErrorException ex) {
            throw toIOException(ex, path.toString());
        }
    }

    public static void mkfifo(Path path, int mode) throws IOException {
        try {
            // The mask keeps only the permission, setuid, setgid and sticky bits.
            CLib.INSTANCE.mkfifo(path.toString(), mode & 07777);
        } catch (LastErrorException ex) {
            throw toIOException(ex, path.toString());
        }
    }

    private static boolean follows(LinkOption... options) {
        // Links are followed unless NOFOLLOW_LINKS is given, so an empty options array follows
        // them.
        return !Arrays.asList(options).contains(LinkOption.NOFOLLOW_LINKS);
    }

    private static byte[] zeroTerminated(byte[] name) {
        return Arrays.copyOf(name, name.length + 1);
    }

    private static IOException toIOException(LastErrorException ex, String path) {
        // Every exception except AccessDeniedException gets the path as a prefix to JNA's message.
        String reason = path + ": " + ex.getMessage();
        switch (ex.getErrorCode()) {
            case ENOENT:
                return new NoSuchFileException(path);
            case EACCES:
            case EPERM:
                return new AccessDeniedException(path, null, ex.getMessage());
            case ENOTTY:
            case EOPNOTSUPP:
            // ELOOP arises from opening a symbolic link with O_NOFOLLOW, so flags on a link count
            // as unsupported.
            case ELOOP:
                return new OperationNotSupportedException(reason);
            // ENODATA arises when the named extended attribute does not exist on the file.
            case ENODATA:
                return new NoSuchAttributeException(reason);
            default:
                // Other errno values, such as ERANGE, keep the LastErrorException as the cause.
                return new IOException(reason, ex);
        }
    }
}
