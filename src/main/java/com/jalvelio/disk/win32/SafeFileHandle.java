/*
 * Holds a Win32 file handle and releases it at most once. Two constructors open the file through
 * CreateFile and throw an IOException on failure; the third wraps a handle that the disk API has
 * already opened. close resets the stored value to -1 before it releases the handle, so later
 * calls do nothing. It releases through the disk API when one was given, otherwise through
 * CloseHandle.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;

import javax.annotation.Nonnull;

class SafeFileHandle implements Closeable {
    private final String fileName;
    private final StringResource strRes;
    // -1 marks an invalid (not open or already closed) handle
    private final long[] handle = {-1L};
    // null when this class opened the handle itself
    private Win32DiskApi diskApi;

    SafeFileHandle(Path path, int desiredAccess, int creationDisposition, int flagsAndAttributes, @Nonnull StringResource strRes) throws IOException {
        this(path.toFile().getAbsolutePath(), desiredAccess, creationDisposition, flagsAndAttributes, strRes);
    }

    SafeFileHandle(String path, int desiredAccess, int creationDisposition, int flagsAndAttributes, @Nonnull StringResource strRes) throws IOException {
        this.strRes = strRes;
        // The path is converted by safeFileName before opening, and error messages report the
        // converted name.
        this.fileName = Win32FileUtils.safeFileName(path);
        openHandle(desiredAccess, creationDisposition, flagsAndAttributes);
    }

    /**
     * Wraps a handle the disk API has already opened; closing goes through that API.
     */
    SafeFileHandle(@Nonnull StringResource strRes, Win32DiskApi diskApi, String fileName, long handle) {
        this.strRes = strRes;
        this.diskApi = diskApi;
        this.fileName = fileName;
        this.handle[0] = handle;
    }

    private void openHandle(int desiredAccess, int creationDisposition, int flagsAndAttributes) throws IOException {
        // share mode 3: shared read and write
        int error = Win32Kernel.CreateFile(fileName, desiredAccess,
                3,
                creationDisposition, flagsAndAttributes, handle);
        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("open.file.failed"), fileName, error);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public long getHandle() {
        return handle[0];
    }

    @Override
    public void close() throws IOException {
        if (handle[0] == -1L) {
            return;
        }

        long h = handle[0];
        // The handle is marked invalid before the close call, so a failed close is not tried again
        // by a later close.
        handle[0] = -1L;

        int error = diskApi != null ? diskApi.closeHandle(h) : Win32Kernel.CloseHandle(h);
        if (error != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("close.file.failed"), fileName, error);
        }
    }
}
