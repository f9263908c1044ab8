/*
 * Opens one file through SafeFileHandle and answers information queries on that handle. Each query
 * fills a fixed-size byte buffer through a Win32 call, turns a non-zero return code into an
 * IOException naming the item's path, and wraps the bytes in a typed object. The stream listing
 * grows its buffer and retries until the call stops asking for more room. Read contexts created
 * here share the same handle and the processSecurity choice. The handle lives until close().
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.errors.win32.Win32Errors;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

class BackupOperatorParserImpl implements BackupOperatorParser {
    private static final String PATH_JOINER = File.separator;

    private final SafeFileHandle handle;
    private final StringResource strRes;
    private final TreePath path;
    /**
     * Decides both the access requested when opening and what each read context is told to
     * process.
     */
    private final boolean processSecurity;

    BackupOperatorParserImpl(StringResource strRes, TreePath path, String physicalPath, boolean processSecurity) throws IOException {
        this.strRes = strRes;
        this.path = path;
        this.processSecurity = processSecurity;

        // determine required access rights:
        // $ GENERIC_READ is always requested
        // $ reading the security information additionally requests READ_CONTROL and ACCESS_SYSTEM_SECURITY
        int desiredAccess;
        if (processSecurity) {
            desiredAccess = -2130575360;
        } else {
            desiredAccess = Win32Constants.GENERIC_READ;
        }

        // share read/write; backup semantics, open reparse point, sequential scan, no recall
        this.handle = new SafeFileHandle(physicalPath, desiredAccess, Win32Constants.OPEN_EXISTING, 170917888, strRes);
    }

    @Override
    public SafeFileHandle getHandle() {
        return handle;
    }

    @Override
    public FileBasicInformation readFileBasicInfo() throws IOException {
        byte[] data = new byte[40];

        // A return code of 0 means success. Any other code is converted by Win32Errors into an
        // IOException that carries the item's path.
        int returnCode = Win32Kernel.GetFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileBasicInfo.getValue(), data);
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.basic.information"), path.getFullPath(PATH_JOINER), returnCode);
        }

        return new FileBasicInformation(data);
    }

    @Override
    public FileAttributeTagInformation readFileAttributeTagInfo() throws IOException {
        byte[] data = new byte[8];

        int returnCode = Win32Kernel.GetFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileAttributeTagInfo.getValue(), data);
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.attribute.tag.information"), path.getFullPath(PATH_JOINER), returnCode);
        }

        return new FileAttributeTagInformation(data);
    }

    @Override
    public FileInternalInformation readFileInternalInfo() throws IOException {
        byte[] data = new byte[8];

        // The file id comes from the native NT query rather than GetFileInformationByHandleEx, but
        // it uses the same zero-means-success check.
        int returnCode = Win32NtDll.queryInformationFile(handle.getHandle(), NtFileInformationClass.FileInternalInformation.getValue(), data);
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.file.id"), path.getFullPath(PATH_JOINER), returnCode);
        }

        return new FileInternalInformation(data);
    }

    @Override
    public FileStandardInformation readFileStandardInfo() throws IOException {
        byte[] data = new byte[24];

        int returnCode = Win32Kernel.GetFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileStandardInfo.getValue(), data);
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.standard.information"), path.getFullPath(PATH_JOINER), returnCode);
        }

        return new FileStandardInformation(data);
    }

    @Override
    public Iterator<FileStreamInformation> readFileStreamInfo() throws IOException {
        // The buffer starts at one record's size and doubles on each retry, so a 64-byte start
        // becomes 128 and then 256 until the call fits.
        byte[] data = new byte[FileStreamInformation.SIZE_IN_BYTES];

        int returnCode;

        while (true) {
            returnCode = Win32Kernel.GetFileInformationByHandleEx(handle.getHandle(), Win32FileInformationClass.FileStreamInfo.getValue(), data);
            // 234 = ERROR_MORE_DATA: grow the buffer and retry
            if (returnCode != 234) {
                break;
            }

            // this can theoretically overflow, leaving a negative value
            byte[] largerBuffer = new byte[data.length * 2];
            data = largerBuffer;
        }

        // Any code other than success left after the retry loop is raised as an error for this
        // path.
        if (returnCode != 0) {
            throw Win32Errors.interpretIoError(strRes, strRes.getString("could.not.read.file.stream.information"), path.getFullPath(PATH_JOINER), returnCode);
        }

        return new FileStreamInformationIterator(data);
    }

    @Override
    public BackupReadContext newReadContext() {
        // Each call starts a separate context on the same handle. The handle is still owned and
        // closed by this parser.
        return new BackupReadContextImpl(handle, this.processSecurity, strRes);
    }

    @Override
    public void close() throws IOException {
        this.handle.close();
    }
}
