/*
 * Wraps the Windows file-system calls used by the disk layer. Each native call to Win32Kernel or
 * Win32NtDll runs inside a ResponsivenessMonitor session named after that function. The
 * higher-level methods build or parse fixed byte buffers and turn failures into IOExceptions with
 * localized messages. Two error conventions appear: Kernel wrappers return an int where 0 means
 * success, and NtDll wrappers return a status block or NTSTATUS tested with isSuccess. Opened
 * handles are wrapped in SafeFileHandle objects that carry this API, a name for messages and the
 * raw handle, which later methods read back through getHandle. Some queries retry with a larger
 * buffer, and refreshParentFolders chains a link query, an open by id and an open by name.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.HexFormat;
import com.jalvelio.disk.ResponsivenessMonitor;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.errors.win32.Win32IOException;
import com.jalvelio.scan.ItemRecallInfo;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Clock;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

/**
 * Keeps no per-call state: every buffer is allocated inside the method that uses it, and the only
 * fields are the final string resource and monitor.
 */
public class Win32DiskApi implements RsRecallDiskApi {
  /**
   * Pre-fills the output slot in fileExists, so the slot reads -1 rather than 0 if the native call
   * writes nothing into it.
   */
  static final long INVALID_HANDLE_VALUE = -1L;

  /**
   * Supplies the localized message texts through getString and format, and is itself passed to
   * Win32Errors.interpretIoError on the int-code error paths.
   */
  private final StringResource strRes;
  /**
   * Every native call goes through monitor.enter with the native function's name.
   * Try-with-resources closes the returned session both on a normal return and when an exception
   * leaves the block.
   */
  private final ResponsivenessMonitor monitor;

  /**
   * Builds its own monitor from the system UTC clock, a zero Duration and an empty emitter
   * factory, so the caller needs to supply only a StringResource.
   */
  @VisibleForTesting
  public Win32DiskApi(StringResource strRes) {
    this(
        strRes,
        new ResponsivenessMonitor(
            Clock.systemUTC(), Duration.ZERO, ResponsivenessMonitor.EmitterFactory.empty()));
  }

  /**
   * Both collaborators are stored as given; no null check is made here.
   */
  public Win32DiskApi(StringResource strRes, ResponsivenessMonitor monitor) {
    this.strRes = strRes;
    this.monitor = monitor;
  }

  /**
   * Queries into the whole array, using offset 0 and length FileInformation.length. A null array
   * fails here with NullPointerException before any native call is made.
   */
  Win32IoStatusBlock queryInformationFile(
      /*_In_*/ long FileHandle,
      /*_In_*/ int FileInformationClass,
      /*_Out_*/ byte[] FileInformation) {
    return queryInformationFile(
        FileHandle, FileInformationClass, FileInformation, 0, FileInformation.length);
  }

  /**
   * Offset and length pass straight to Win32NtDll, so a caller can fill a slice of a larger array.
   * Callers read the NTSTATUS from the returned status block and test it with isSuccess.
   */
  Win32IoStatusBlock queryInformationFile(
      /*_In_*/ long FileHandle,
      /*_In_*/ int FileInformationClass,
      /*_Out_*/ byte[] FileInformation,
      int offset,
      int length) {
    try (ResponsivenessMonitor.Session session = monitor.enter("NtQueryInformationFile")) {
      return Win32NtDll.ntQueryInformationFile(
          FileHandle, FileInformationClass, FileInformation, offset, length);
    }
  }

  /**
   * No whole-array overload exists for this query, so every caller must give the offset and length
   * of the slice to fill.
   */
  Win32IoStatusBlock queryDirectoryFile(
      /*_In_*/ long FileHandle,
      /*_In_*/ // NtFileInformationClass
      int FileInformationClass,
      /*_Out_*/ byte[] FileInformation,
      int offset,
      int length) {
    try (ResponsivenessMonitor.Session session = monitor.enter("NtQueryDirectoryFile")) {
      return Win32NtDll.ntQueryDirectoryFile(
          FileHandle, FileInformationClass, FileInformation, offset, length);
    }
  }

  /**
   * Whole-array form of the volume query; getFileVolumeInfo uses it.
   */
  Win32IoStatusBlock queryVolumeInformationFile(
      /*_In_*/ long FileHandle,
      /*_In_*/ int FileInformationClass,
      /*_Out_*/ byte[] FileInformation) {
    return queryVolumeInformationFile(
        FileHandle, FileInformationClass, FileInformation, 0, FileInformation.length);
  }

  /**
   * Obtains the current-process pseudo-handle, takes its raw numeric value and asks Win32Kernel to
   * empty that process's working set. Any non-zero result is treated as an error code and becomes
   * a plain IOException with the interpreted message, with no file name attached.
   */
  public void emptyWorkingSetForCurrentProcess() throws IOException {
    Kernel32 lib = Kernel32.INSTANCE;

    WinNT.HANDLEByReference hRef = new WinNT.HANDLEByReference(lib.GetCurrentProcess());
    // HANDLEByReference holds the handle in native memory, and reading a long at offset 0 yields
    // it as the primitive long that Win32Kernel.EmptyWorkingSet takes.
    long hProcess = hRef.getPointer().getLong(0);

    int result = Win32Kernel.EmptyWorkingSet(hProcess);

    if (result != 0) {
      throw new IOException(
          Win32Errors.interpretIoError(strRes, result));
    }
  }

  Win32IoStatusBlock queryVolumeInformationFile(
      /*_In_*/ long FileHandle,
      /*_In_*/ int FileInformationClass,
      /*_Out_*/ byte[] FileInformation,
      int offset,
      int length) {
    try (ResponsivenessMonitor.Session session =
        monitor.enter("NtQueryVolumeInformationFile")) {
      return Win32NtDll.ntQueryVolumeInformationFile(
          FileHandle, FileInformationClass, FileInformation, offset, length);
    }
  }

  /**
   * Reads basic information through GetFileInformationByHandleEx into a fixed 40-byte buffer, then
   * parses it with FileBasicInformation. A non-zero int result is an error code and is reported
   * together with the handle's file name.
   */
  FileBasicInformation getFileBasicInfo(SafeFileHandle handle) throws IOException {
    byte[] basicInfo = new byte[40];
    int result = getFileInformationByHandleEx(
        handle.getHandle(), Win32FileInformationClass.FileBasicInfo.getValue(), basicInfo);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes,
          strRes.getString("could.not.read.basic.information"),
          handle.getFileName(),
          result);
    }

    return new FileBasicInformation(basicInfo);
  }

  /**
   * Follows the same pattern as getFileBasicInfo, with the attribute-tag class and an 8-byte
   * buffer. The local is named basicInfo but holds the attribute-tag reply.
   */
  FileAttributeTagInformation getFileAttributeTagInfo(SafeFileHandle handle)
      throws IOException {
    byte[] basicInfo = new byte[8];
    int result =
        getFileInformationByHandleEx(
            handle.getHandle(), Win32FileInformationClass.FileAttributeTagInfo.getValue(), basicInfo);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes,
          strRes.getString("could.not.read.attribute.tag.information"),
          handle.getFileName(),
          result);
    }

    return new FileAttributeTagInformation(basicInfo);
  }

  /**
   * Uses the NT volume query instead of the Kernel call, so failure comes back as an NTSTATUS
   * inside the status block. That status object, not an int, goes to interpretIoError, which on
   * this path takes no StringResource.
   */
  FileFsVolumeInformation getFileVolumeInfo(SafeFileHandle handle) throws IOException {
    byte[] volumeAttrInfo = new byte[56];
    Win32IoStatusBlock result =
        queryVolumeInformationFile(
            handle.getHandle(), NtFsInformationClass.FileFsVolumeInformation.getValue(), volumeAttrInfo);
    NTSTATUS status = result.getStatus();

    if (status.isSuccess()) {
      return new FileFsVolumeInformation(volumeAttrInfo);
    } else {
      throw Win32Errors.interpretIoError(
          strRes.getString("could.not.read.file.volume.information"), handle.getFileName(), status);
    }
  }

  /**
   * Reads the internal information class into 8 bytes through NtQueryInformationFile and parses it
   * only when the status is a success.
   */
  FileInternalInformation getFileInternalInfo(SafeFileHandle handle) throws IOException {
    byte[] fileIdInfo = new byte[8];
    Win32IoStatusBlock result =
        queryInformationFile(
            handle.getHandle(),
            NtFileInformationClass.FileInternalInformation.getValue(),
            fileIdInfo);
    NTSTATUS status = result.getStatus();

    if (status.isSuccess()) {
      return new FileInternalInformation(fileIdInfo);
    } else {
      throw Win32Errors.interpretIoError(
          strRes.getString("could.not.read.file.id"), handle.getFileName(), status);
    }
  }

  /**
   * Same NT-status pattern with a 4-byte buffer for the EA information class.
   */
  FileEaInformation getFileEaInfo(SafeFileHandle handle) throws IOException {
    byte[] eaInfo = new byte[4];
    Win32IoStatusBlock result =
        queryInformationFile(
            handle.getHandle(),
            NtFileInformationClass.FileEaInformation.getValue(),
            eaInfo);
    NTSTATUS status = result.getStatus();

    if (status.isSuccess()) {
      return new FileEaInformation(eaInfo);
    } else {
      throw Win32Errors.interpretIoError(
          strRes.getString("could.not.read.file.ea.size"), handle.getFileName(), status);
    }
  }

  /**
   * Starts with a 1024-byte buffer and grows it as the loop below requires.
   */
  FileLinksInformation getFileLinksInfo(SafeFileHandle handle) throws IOException {
    byte[] linkInfo = new byte[1024];
    Win32IoStatusBlock result;
    NTSTATUS status;
    while (true) {
      result =
          queryInformationFile(
              handle.getHandle(),
              NtFileInformationClass.FileHardLinkInformation.getValue(),
              linkInfo);
      status = result.getStatus();
      // On buffer overflow, the partly filled buffer still reports the size the full answer needs.
      // FileLinksInformation reads that size, a new array of exactly that size replaces the old
      // one, and the query repeats. For example, if the links need 1600 bytes, the first pass
      // overflows at 1024 and the second pass runs with 1600. Any status other than overflow,
      // successful or not, ends the loop.
      if (status.isBufferOverflow()) {
        FileLinksInformation entry = new FileLinksInformation(linkInfo);
        linkInfo = Memory.newByteArray(entry.getBytesNeeded());
      } else {
        break;
      }
    }
    // Only a success status is parsed. Any other final status becomes an IOException, including
    // one that arrives after a retry.
    if (status.isSuccess()) {
      return new FileLinksInformation(linkInfo);
    } else {
      throw Win32Errors.interpretIoError(
          strRes.getString("could.not.read.file.id"), handle.getFileName(), status);
    }
  }

  /**
   * Reads standard information into a fixed 24-byte buffer by the Kernel convention: 0 means parse
   * the buffer, anything else throws with the file name.
   */
  FileStandardInformation getFileStandardInfo(SafeFileHandle handle) throws IOException {
    byte[] standardInfo = new byte[24];
    int result =
        getFileInformationByHandleEx(
            handle.getHandle(),
            Win32FileInformationClass.FileStandardInfo.getValue(),
            standardInfo);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes,
          strRes.getString("could.not.read.standard.information"),
          handle.getFileName(),
          result);
    }

    return new FileStandardInformation(standardInfo);
  }

  /**
   * The first call gets only 8 bytes. When the name does not fit, the header still tells how long
   * the name is.
   */
  FileNameInformation getFileNameInfo(SafeFileHandle handle) throws IOException {
    byte[] nameInfo = new byte[8];
    int result =
        getFileInformationByHandleEx(
            handle.getHandle(), Win32FileInformationClass.FileNameInfo.getValue(), nameInfo);

    // ERROR_MORE_DATA: the buffer is too small for the name, retry with the reported length
    if (result == 234) {
      // The first four bytes, read little-endian, give the name length in bytes. The new buffer is
      // 8 header bytes plus that length, so a length of 40 gives a 48-byte buffer.
      ByteBuffer wrap = ByteBuffer.wrap(nameInfo).order(ByteOrder.LITTLE_ENDIAN);
      int nameLength = wrap.getInt();
      nameInfo = new byte[8 + nameLength];
      // Only one retry is made, and whatever the second call returns goes to the check below.
      result =
          getFileInformationByHandleEx(
              handle.getHandle(), Win32FileInformationClass.FileNameInfo.getValue(), nameInfo);
    }

    // Handles both cases in one check: a first call that failed with a code other than 234, and a
    // retry that failed.
    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("could.not.read.file.name"), handle.getFileName(), result);
    }

    return new FileNameInformation(nameInfo);
  }

  /**
   * Determines the type of the specified handle.
   *
   * @param handle an open, valid file handle
   * @return the windows file type
   * @throws IOException if we were unable to successfully determine the file type
   */
  int getFileType(SafeFileHandle handle) throws IOException {
    // The native wrapper returns an error code and writes the file type into infoOut[0]. That
    // value is returned only when the code is 0. The throw happens inside the session, so the
    // session closes as the exception leaves.
    try (ResponsivenessMonitor.Session session = monitor.enter("GetFileType")) {
      int[] infoOut = new int[1];
      int result = Win32Kernel.GetFileType(handle.getHandle(), infoOut);

      if (result != 0) {
        throw Win32Errors.interpretIoError(
            strRes, strRes.getString("could.not.read.file.type"), handle.getFileName(), result);
      }

      return infoOut[0];
    }
  }

  /**
   * Thin wrapper used by every getFile...Info reader and by getFileNameInfo. Callers compare the
   * result with 0 and never read it as a count.
   */
  int getFileInformationByHandleEx(
      /*_In_*/ long hFile,
      /*_In_*/ int FileInformationClass,
      /*_Out_*/ byte[] lpFileInformation) {
    try (ResponsivenessMonitor.Session session = monitor.enter("GetFileInformationByHandleEx")) {
      return Win32Kernel.GetFileInformationByHandleEx(hFile, FileInformationClass, lpFileInformation);
    }
  }

  /**
   * The read count comes back in lpNumberOfBytesRead[0]. lpContext is both read and written by the
   * native call, so it carries the stream position from one call on the same file to the next.
   */
  int backupRead(
      /*_In_*/ long hFile,
      /*_Out_*/ byte[] lpBuffer,
      /*_In_*/ int bufferOffset,
      /*_In_*/ int nNumberOfBytesToRead,
      /*_Out_*/ int[] lpNumberOfBytesRead,
      /*_In_*/ boolean bProcessSecurity,
      /*_In_*/ /*_Out_*/ long[] lpContext) {
    try (ResponsivenessMonitor.Session session = monitor.enter("BackupRead")) {
      return Win32Kernel.BackupRead(
          hFile,
          lpBuffer,
          bufferOffset,
          nNumberOfBytesToRead,
          lpNumberOfBytesRead,
          bProcessSecurity,
          lpContext);
    }
  }

  /**
   * The distance actually moved comes back in bytesSeeked[0]. The same context array used for the
   * reads must be passed here so the seek applies to that stream.
   */
  int backupSeek(
      /*_In_*/ long hFile,
      /*_In_*/ long bytesToSeek,
      /*_Out_*/ long[] bytesSeeked,
      /*_In_*/ /*_Out_*/ long[] lpContext) {
    try (ResponsivenessMonitor.Session session = monitor.enter("BackupSeek")) {
      return Win32Kernel.BackupSeek(
          hFile,
          bytesToSeek,
          bytesSeeked,
          lpContext);
    }
  }

  /**
   * Passes the read context so the native side can release it; the raw code is returned for the
   * caller to check.
   */
  int backupReadAbort(
      /*_In_*/ long hFile,
      /*_In_*/ boolean bProcessSecurity,
      /*_In_*/ /*_Out_*/ long[] lpContext) {
    try (ResponsivenessMonitor.Session session = monitor.enter("BackupReadAbort")) {
      return Win32Kernel.BackupReadAbort(hFile, bProcessSecurity, lpContext);
    }
  }

  /**
   * The mirror of backupRead: the write count comes back in lpNumberOfBytesWritten[0], and
   * lpContext carries state across successive writes.
   */
  int backupWrite(
      /*_In_*/ long hFile,
      /*_In_*/ byte[] lpBuffer,
      /*_In_*/ int bufferOffset,
      /*_In_*/ int nNumberOfBytesToWrite,
      /*_Out_*/ int[] lpNumberOfBytesWritten,
      /*_In_*/ boolean bProcessSecurity,
      /*_In_*/ /*_Out_*/ long[] lpContext) {
    try (ResponsivenessMonitor.Session session = monitor.enter("BackupWrite")) {
      return Win32Kernel.BackupWrite(
          hFile,
          lpBuffer,
          bufferOffset,
          nNumberOfBytesToWrite,
          lpNumberOfBytesWritten,
          bProcessSecurity,
          lpContext);
    }
  }

  /**
   * Releases the write context built up by backupWrite, returning the raw code.
   */
  int backupWriteAbort(
      /*_In_*/ long hFile,
      /*_In_*/ boolean bProcessSecurity,
      /*_In_*/ /*_Out_*/ long[] lpContext) {
    try (ResponsivenessMonitor.Session session = monitor.enter("BackupWriteAbort")) {
      return Win32Kernel.BackupWriteAbort(hFile, bProcessSecurity, lpContext);
    }
  }

  /**
   * Fixes the share mode at 3 and delegates. Failure handling and the returned handle are those of
   * the five-argument overload.
   */
  SafeFileHandle createFile(
      String lpFileName, int dwDesiredAccess, int dwCreationDisposition, int dwFlagsAndAttributes)
      throws IOException {
    return createFile(
        lpFileName,
        dwDesiredAccess,
        3, // FILE_SHARE_READ | FILE_SHARE_WRITE
        dwCreationDisposition,
        dwFlagsAndAttributes);
  }

  /**
   * The CreateFile function creates or opens a file or I/O device. The most commonly used I/O
   * devices are as follows: file, file stream, directory, physical disk, volume, console buffer,
   * tape drive, communications resource, mailslot, and pipe. The function returns a handle that can
   * be used to access the file or device for various types of I/O depending on the file or device
   * and the flags and attributes specified.
   *
   * @throws IOException if the file could not be opened
   */
  @Override
  public SafeFileHandle createFile(
      String lpFileName,
      int dwDesiredAccess,
      int dwSharedMode,
      int dwCreationDisposition,
      int dwFlagsAndAttributes)
      throws IOException {
    // createFile0 fills handleOut, and the slot is read only after errCode is 0, so an unset slot
    // is never wrapped.
    long[] handleOut = new long[1];
    int errCode =
        createFile0(
            lpFileName,
            dwDesiredAccess,
            dwSharedMode,
            dwCreationDisposition,
            dwFlagsAndAttributes,
            handleOut);

    if (errCode != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("open.file.failed"), lpFileName, errCode);
    }

    // The handle records the name as the caller gave it rather than the converted name from
    // safeFileName, so messages show the caller's path. It also receives this API instance.
    return new SafeFileHandle(strRes, this, lpFileName, handleOut[0]);
  }

  /**
   * Returns the raw error code without throwing, so createFile and fileExists can each decide how
   * to react to a failure.
   */
  private int createFile0(
      String lpFileName,
      int dwDesiredAccess,
      int dwSharedMode,
      int dwCreationDisposition,
      int dwFlagsAndAttributes,
      long[] handleOut) {
    try (ResponsivenessMonitor.Session session = monitor.enter("CreateFile")) {
      // Only the converted name reaches the native call. The conversion runs inside the session,
      // so its time counts toward the CreateFile session.
      String safeFileName = Win32FileUtils.safeFileName(lpFileName);

      return Win32Kernel.CreateFile(
          safeFileName,
          dwDesiredAccess,
          dwSharedMode,
          dwCreationDisposition,
          dwFlagsAndAttributes,
          handleOut);
    }
  }

  /**
   * The directory name goes through safeFileName as in createFile0, but a failure message shows
   * the name as passed in. Any non-zero result throws.
   */
  void createDirectory(String lpPathName) throws IOException {
    try (ResponsivenessMonitor.Session session = monitor.enter("CreateDirectory")) {
      String safeDirName = Win32FileUtils.safeFileName(lpPathName);
      int result = Win32Kernel.CreateDirectory(safeDirName);

      if (result != 0) {
        throw Win32Errors.interpretIoError(
            strRes, strRes.getString("create.dir.failed"), lpPathName, result);
      }
    }
  }

  /**
   * Attempts to open a handle to the file name with attribute-read access only; it will
   * immediately close the handle with no changes to the file, but the result indicates whether the
   * file exists.
   *
   * @param lpFileName the name of the file to check for existence
   * @return true if we were able to open a handle for the file; false if the file was not found.
   * @throws IOException if there was an unexpected error while reading from the filesystem
   */
  boolean fileExists(String lpFileName) throws IOException {
    // SYNCHRONIZE | FILE_READ_ATTRIBUTES
    final int desiredAccess = 1048704;
    // FILE_SHARE_READ | FILE_SHARE_WRITE | FILE_SHARE_DELETE
    final int shareMode = 7;
    final int fileCreationDisposition = Win32Constants.OPEN_EXISTING;
    // FILE_FLAG_NO_BUFFERING | FILE_FLAG_BACKUP_SEMANTICS | FILE_FLAG_OPEN_REPARSE_POINT
    // | FILE_FLAG_OPEN_NO_RECALL
    final int flagsAndAttributes = 573571072;

    // The handle slot starts at INVALID_HANDLE_VALUE and is read only on the success branch.
    long[] handleOut = new long[] {INVALID_HANDLE_VALUE};
    int errCode =
        createFile0(
            lpFileName,
            desiredAccess,
            shareMode,
            fileCreationDisposition,
            flagsAndAttributes,
            handleOut);

    // Only three outcomes are possible. Success closes the probe handle at once and returns true.
    // Code 2 returns false. Every other code throws, so a path that exists but cannot be opened is
    // never reported as missing.
    switch (errCode) {
      case Win32Constants.ERROR_SUCCESS:
        int closeErrCode = closeHandle(handleOut[0]);
        // Even though the file was found, a failed close throws instead of returning true.
        if (closeErrCode != 0) {
          throw Win32Errors.interpretIoError(
              strRes, strRes.getString("close.file.failed"), lpFileName, closeErrCode);
        }
        return true;

      case 2: // ERROR_FILE_NOT_FOUND
        return false;

      default:
        throw Win32Errors.interpretIoError(
            strRes, strRes.getString("file.exists.failed"), lpFileName, errCode);
    }
  }

  /**
   * Returns the raw code. fileExists turns a non-zero result into an exception; other callers must
   * check it themselves.
   */
  int closeHandle(
      /*_In_*/ long hObject) {
    try (ResponsivenessMonitor.Session session = monitor.enter("CloseHandle")) {
      return Win32Kernel.CloseHandle(hObject);
    }
  }

  /**
   * Sets attributes by name and returns the raw code. The name is passed on without the
   * safeFileName step used by createFile0.
   */
  int setFileAttributes(String lpFileName, int dwFileAttributes) {
    try (ResponsivenessMonitor.Session session = monitor.enter("SetFileAttributes")) {
      return Win32Kernel.SetFileAttributes(lpFileName, dwFileAttributes);
    }
  }

  /**
   * Builds a basic-info buffer with only the attributes set and writes it through
   * setFileInformationByHandle. Time fields keep whatever defaults BasicFileAttributeData gives
   * them.
   */
  void setFileAttributes(SafeFileHandle handle, int attributes) throws IOException {
    byte[] basicData = BasicFileAttributeData.builder().attributes(attributes).toBytes();
    int result = setFileInformationByHandle(
        handle.getHandle(), Win32Constants.FileBasicInfo, basicData);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("set.file.attributes.failed"), handle.getFileName(), result);
    }
  }

  /**
   * Encodes the new end-of-file offset through FileEndOfFileInfo and writes it. setEndOfFile does
   * the same write with a hand-built buffer and a different message key.
   */
  void setFileLength(SafeFileHandle handle, long fileLength) throws IOException {
    byte[] fileEndOfFileInfo = FileEndOfFileInfo.builder()
        .endOfFile(fileLength)
        .toBytes();
    int result =
        setFileInformationByHandle(
            handle.getHandle(), Win32Constants.FileEndOfFileInfo, fileEndOfFileInfo);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("set.end.of.file.failed"), handle.getFileName(), result);
    }
  }

  /**
   * Sets only the last-write time through a basic-info buffer. Attributes and the other times stay
   * at the builder's defaults.
   */
  void setFileLastModified(SafeFileHandle handle, long lastModified) throws IOException {
    byte[] basicData = BasicFileAttributeData.builder()
        .lastWriteTime(lastModified)
        .toBytes();
    int result = setFileInformationByHandle(
        handle.getHandle(), Win32Constants.FileBasicInfo, basicData);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("set.last.modified.failed"), handle.getFileName(), result);
    }
  }

  /**
   * Writes all four times and the attributes in one basic-info call, so they change together or
   * the call throws.
   */
  void setFileBasicInfo(
      SafeFileHandle handle,
      long changeTime,
      long creationTime,
      long lastAccessTime,
      long lastWriteTime,
      int attributes)
      throws IOException {
    byte[] basicData = BasicFileAttributeData.builder()
        .changeTime(changeTime)
        .creationTime(creationTime)
        .lastAccessTime(lastAccessTime)
        .lastWriteTime(lastWriteTime)
        .attributes(attributes)
        .toBytes();
    int result = setFileInformationByHandle(
        handle.getHandle(), Win32Constants.FileBasicInfo, basicData);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("set.timestamps.failed"), handle.getFileName(), result);
    }
  }

  void preserveTimestamps(SafeFileHandle handle) throws IOException {
    // -Long.MAX_VALUE - 1L equals Long.MIN_VALUE. All four time fields get that value, attributes
    // stay at the builder default, and the buffer is written like the other basic-info setters.
    byte[] basicData = BasicFileAttributeData.builder()
        .changeTime(-Long.MAX_VALUE - 1L)
        .creationTime(-Long.MAX_VALUE - 1L)
        .lastAccessTime(-Long.MAX_VALUE - 1L)
        .lastWriteTime(-Long.MAX_VALUE - 1L)
        .toBytes();
    int result = setFileInformationByHandle(
        handle.getHandle(), Win32Constants.FileBasicInfo, basicData);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("preserve.timestamps.failed"), handle.getFileName(), result);
    }
  }

  void setFileSparse(SafeFileHandle handle, boolean sparse) throws IOException {
    // The two branches use separate message keys, so an error shows which direction failed.
    if (sparse) {
      // if an in-buffer is not supplied the file will be sparse
      int result = deviceIoControl(
          handle.getHandle(),
          Win32Kernel.FSCTL_SET_SPARSE,
          null,
          0,
          null,
          0);

      if (result != 0) {
        throw Win32Errors.interpretIoError(
            strRes, strRes.getString("set.sparse.failed"), handle.getFileName(), result);
      }
    } else {
      // Unsetting requires an explicit 4-byte input built with the flag false. Setting, in the
      // branch above, passes no input at all.
      byte[] fileSetSparseBuffer = FileSetSparseBuffer.builder()
          .setSparse(sparse)
          .toBytes();
      int result = deviceIoControl(
          handle.getHandle(),
          Win32Kernel.FSCTL_SET_SPARSE,
          fileSetSparseBuffer,
          4,
          null,
          0);

      if (result != 0) {
        throw Win32Errors.interpretIoError(
            strRes, strRes.getString("unset.sparse.failed"), handle.getFileName(), result);
      }
    }
  }

  /**
   * Zeroes the range from start up to but not including endExclusive. For example, start 4096 and
   * endExclusive 8192 zero 4096 bytes.
   */
  void setFileZeroData(SafeFileHandle handle, long start, long endExclusive) throws IOException {
    try (ResponsivenessMonitor.Session session = monitor.enter("DeviceIoControl")) {
      // The 16-byte input holds fileOffset followed by beyondFinalZero, in the order the builder
      // is given them.
      byte[] fileZeroDataInformation = FileZeroDataInformation.builder()
          .fileOffset(start)
          .beyondFinalZero(endExclusive)
          .toBytes();

      int result =
          deviceIoControl(
              handle.getHandle(),
              Win32Kernel.FSCTL_SET_ZERO_DATA,
              fileZeroDataInformation,
              16,
              null,
              0);

      if (result != 0) {
        throw Win32Errors.interpretIoError(
            strRes, strRes.getString("set.zero.data.failed"), handle.getFileName(), result);
      }
    }
  }

  /**
   * Retrieves the contents of the REPARSE_DATA_BUFFER structure for the specified file or directory.
   *
   * @param handle the file handle to read the reparse point from
   * @param reparseData a non-null buffer to store the reparse data for the handle
   */
  @Override
  public int getReparsePoint(SafeFileHandle handle, byte[] reparseData) throws IOException {
    // Returns the raw error code instead of throwing, so callers must check it. On 0, reparseData
    // holds the reply, capped at reparseData.length bytes.
    return deviceIoControl(
        handle.getHandle(),
        Win32Kernel.FSCTL_GET_REPARSE_POINT,
        null,
        0,
        reparseData,
        reparseData.length);
  }

  /**
   * Sets the reparse point data for the specified file or directory.
   *
   * @param handle the file handle to overwrite reparse point
   * @param reparseData the new reparse point to set
   */
  void setReparsePoint(SafeFileHandle handle, byte[] reparseData) throws IOException {
    // Sends the whole array as input with no output buffer. Any non-zero code throws with the
    // handle's name.
    int result =
        deviceIoControl(
            handle.getHandle(),
            Win32Kernel.FSCTL_SET_REPARSE_POINT,
            reparseData,
            reparseData.length,
            null,
            0);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("set.reparse.point.failed"), handle.getFileName(), result);
    }
  }

  /**
   * Deletes the reparse point data for the specified file or directory, currently backed by the
   * supplied buffer.
   *
   * @param handle the file handle to remove reparse point
   * @param reparseData the current reparse point that will be removed
   */
  void deleteReparsePoint(SafeFileHandle handle, byte[] reparseData) throws IOException {
    // Sends the current reparse data as input, as the native delete expects, and throws on any
    // non-zero code.
    int result =
        deviceIoControl(
            handle.getHandle(),
            Win32Kernel.FSCTL_DELETE_REPARSE_POINT,
            reparseData,
            reparseData.length,
            null,
            0);

    if (result != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("delete.reparse.point.failed"), handle.getFileName(), result);
    }
  }

  public StorageDeviceDescriptor getStorageDevice(SafeFileHandle handle) throws IOException {
    byte[] queryBytes = new byte[12];
    // The query object is built over queryBytes, and that same array is sent as input, so the
    // property id and query type must be set before the call.
    StoragePropertyQuery query = new StoragePropertyQuery(queryBytes);
    query.setStoragePropertyId(StoragePropertyQuery.StoragePropertyId.StorageDeviceProperty);
    query.setQueryType(StoragePropertyQuery.QueryType.PropertyStandardQuery);
    // The reply is capped at 37 bytes, and StorageDeviceDescriptor parses it only when the code is
    // 0.
    byte[] result = new byte[37];

    int errCode =
        deviceIoControl(
            handle.getHandle(),
            Win32Kernel.IOCTL_STORAGE_QUERY_PROPERTY,
            queryBytes,
            queryBytes.length,
            result,
            result.length);

    if (errCode != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("storage.device.query.failed"), handle.getFileName(), errCode);
    }

    return new StorageDeviceDescriptor(result);
  }

  /**
   * Uses the same query pattern as getStorageDevice, with the access-alignment property id and a
   * 28-byte reply buffer.
   */
  StorageAccessAlignmentDescriptor getStorageAccessAlignment(SafeFileHandle handle)
      throws IOException {
    byte[] queryBytes = new byte[12];
    StoragePropertyQuery query = new StoragePropertyQuery(queryBytes);
    query.setStoragePropertyId(
        StoragePropertyQuery.StoragePropertyId.StorageAccessAlignmentProperty);
    query.setQueryType(StoragePropertyQuery.QueryType.PropertyStandardQuery);

    byte[] result = new byte[28];
    int errCode =
        deviceIoControl(
            handle.getHandle(),
            Win32Kernel.IOCTL_STORAGE_QUERY_PROPERTY,
            queryBytes,
            queryBytes.length,
            result,
            result.length);

    if (errCode != 0) {
      throw Win32Errors.interpretIoError(
          strRes,
          strRes.getString("storage.access.alignment.query.failed"),
          handle.getFileName(),
          errCode);
    }

    return new StorageAccessAlignmentDescriptor(result);
  }

  /**
   * Every device control call in this class except recallFile goes through here under a
   * DeviceIoControl session.
   */
  private int deviceIoControl(
      long hDevice,
      int dwIoControlCode,
      byte[] lpInBuffer,
      int nInBufferSize,
      byte[] lpOutBuffer,
      int nOutBufferSize) {
    try (ResponsivenessMonitor.Session session = monitor.enter("DeviceIoControl")) {
      // The bytes-returned count is written here and then dropped, so callers see only the error
      // code and must size their buffers themselves.
      int[] lpBytesReturned = new int[1];

      return Win32Kernel.DeviceIoControl(
          hDevice,
          dwIoControlCode,
          lpInBuffer,
          nInBufferSize,
          lpOutBuffer,
          nOutBufferSize,
          lpBytesReturned);
    }
  }

  /**
   * Sends a single byte, 1 to mark the file for deletion and 0 to clear the mark. A non-zero
   * result throws.
   */
  void setFileDisposition(SafeFileHandle handle, boolean delete) throws IOException {
    byte[] fileDispositionInfo = new byte[] {(byte) (delete ? 1 : 0)};
    int error = setFileInformationByHandle(
        handle.getHandle(), Win32Constants.FileDispositionInfo, fileDispositionInfo);

    if (error != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("setting.file.disposition.failed"), handle.getFileName(), error);
    }
  }

  void setEndOfFile(SafeFileHandle handle, long EndOfFile) throws IOException {
    // The offset is written as 8 little-endian bytes. For example, 4096 becomes 00 10 00 00 00 00
    // 00 00.
    ByteBuffer eofInfo = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(EndOfFile);
    int error = setFileInformationByHandle(
        handle.getHandle(), Win32Constants.FileEndOfFileInfo, eofInfo.array());

    if (error != 0) {
      throw Win32Errors.interpretIoError(
          strRes, strRes.getString("setting.end.of.file.failed"), handle.getFileName(), error);
    }
  }

  /**
   * Shared by every setter above. The raw code returned follows the Kernel convention, where 0
   * means success.
   */
  int setFileInformationByHandle(
      long hFile, // _In_
      int FileInformationClass, // _In_
      byte[] lpFileInformation) { // _In_
    try (ResponsivenessMonitor.Session session =
        monitor.enter("SetFileInformationByHandle")) {
      return Win32Kernel.SetFileInformationByHandle(
          hFile, FileInformationClass, lpFileInformation);
    }
  }

  /**
   * No output for the new position is taken, so only the error code comes back.
   */
  int setFilePointerEx(
      long hFile,
      long liDistanceToMove,
      int dwMoveMethod) {
    try (ResponsivenessMonitor.Session session = monitor.enter("SetFilePointerEx")) {
      return Win32Kernel.SetFilePointerEx(hFile, liDistanceToMove, dwMoveMethod);
    }
  }

  /**
   * bufferOffset lets the read land partway into lpBuffer. The count actually read comes back in
   * lpNumberOfBytesRead[0].
   */
  int readFile(
      long hFile,
      byte[] lpBuffer,
      int bufferOffset,
      int nNumberOfBytesToRead,
      int[] lpNumberOfBytesRead) {
    try (ResponsivenessMonitor.Session session = monitor.enter("ReadFile")) {
      return Win32Kernel.ReadFile(
          hFile, lpBuffer, bufferOffset, nNumberOfBytesToRead, lpNumberOfBytesRead);
    }
  }

  /**
   * Writes from bufferOffset in lpBuffer; the count actually written comes back in
   * lpNumberOfBytesWritten[0].
   */
  int writeFile(
      long hFile,
      byte[] lpBuffer,
      int bufferOffset,
      int nNumberOfBytesToWrite,
      int[] lpNumberOfBytesWritten) {
    try (ResponsivenessMonitor.Session session = monitor.enter("WriteFile")) {
      return Win32Kernel.WriteFile(
          hFile, lpBuffer, bufferOffset, nNumberOfBytesToWrite, lpNumberOfBytesWritten);
    }
  }

  /**
   * Sends the recall request with one array as both input and output. The call goes directly to
   * Win32Kernel rather than through deviceIoControl, so it runs under its own RsRecallFile
   * session.
   */
  @Override
  public RsRecallResult recallFile(SafeFileHandle handle, ItemRecallInfo recallInfo)
      throws IOException {
    byte[] inOutBuffer = RsRecallFileInformation.toBytes(recallInfo);
    int[] lpBytesReturned = new int[1];

    try (ResponsivenessMonitor.Session session = monitor.enter("RsRecallFile")) {
      int result =
          Win32Kernel.DeviceIoControl(
              handle.getHandle(),
              598343,
              inOutBuffer,
              inOutBuffer.length,
              inOutBuffer,
              inOutBuffer.length,
              lpBytesReturned);
      // The reply is parsed before the code is checked, so every mapped outcome can carry it.
      // SUCCESS, INVALID_FUNCTION and RETRY return it unchanged.
      ItemRecallInfo recallResult = RsRecallFileInformation.fromBytes(inOutBuffer);

      switch (result) {
        case 0:
          return new RsRecallResult(RsRecallResult.Status.SUCCESS, recallResult);
        case 1: // ERROR_INVALID_FUNCTION
          return new RsRecallResult(RsRecallResult.Status.INVALID_FUNCTION, recallResult);
        case -1073741740: // 0xC0000054
          return new RsRecallResult(RsRecallResult.Status.RETRY, recallResult);
        case -1073741533: // 0xC0000123, STATUS_FILE_DELETED
          // DELETED, DELETE_PENDING and COMPLETED keep only the block index from the reply and
          // pass 0 as the second ItemRecallInfo value.
          return new RsRecallResult(
              RsRecallResult.Status.DELETED,
              new ItemRecallInfo(recallResult.getBlockIndex(), 0));
        case -1073741738: // 0xC0000056, STATUS_DELETE_PENDING
          return new RsRecallResult(
              RsRecallResult.Status.DELETE_PENDING,
              new ItemRecallInfo(recallResult.getBlockIndex(), 0));
        case -1073741195: // 0xC0000275
        case 4390:
          return new RsRecallResult(
              RsRecallResult.Status.COMPLETED,
              new ItemRecallInfo(recallResult.getBlockIndex(), 0));
      }

      // Any code not matched above falls out of the switch and becomes a Win32IOException naming
      // the file. The session still closes as the exception propagates.
      throw new Win32IOException(
          Win32Errors.interpretIoError(strRes, result), handle.getFileName());
    }
  }

  /**
   * Returns the raw code and throws nothing; callers decide what a failure means.
   */
  int flushFileBuffers(/*_In_*/ long hFile) {
    try (ResponsivenessMonitor.Session session = monitor.enter("FlushFileBuffers")) {
      return Win32Kernel.FlushFileBuffers(hFile);
    }
  }

  /**
   * Reads the file's hard links, then opens each distinct parent directory by id and each linked
   * name through that parent, querying and closing it in turn.
   */
  void refreshParentFolders(SafeFileHandle handle) throws IOException {
    FileLinksInformation links = getFileLinksInfo(handle);
    // A file with zero or one link returns at once without opening anything.
    if (links.getEntriesReturned() <= 1) {
      return;
    }

    // The multimap keeps every name under its parent id, duplicates included, so each parent is
    // opened once however many links it holds. For example, links a and b in parent 0x10 and link
    // c in parent 0x20 give two parent opens and three child opens.
    Multimap<Long, String> groupByParentFileId = ArrayListMultimap.create();
    for (FileLinksInformation.Entry link : links) {
      groupByParentFileId.put(link.getParentFileId(), link.getFileName());
    }

    for (Map.Entry<Long, Collection<String>> nextParent : groupByParentFileId.asMap().entrySet()) {
      long parentFileId = nextParent.getKey();
      String parentFileName =
          strRes.format(
              "parent.0.of.1", HexFormat.toHexString(parentFileId), handle.getFileName());

      // The parent is opened by file id relative to the original handle. Messages can name it only
      // by its hex id plus the original file name.
      try (SafeFileHandle parentHandle =
          createFileRelativeById(
              handle,
              parentFileId,
              1048609, // SYNCHRONIZE | FILE_TRAVERSE | FILE_LIST_DIRECTORY
              0,
              0,
              3, // FILE_SHARE_READ | FILE_SHARE_WRITE
              Win32Constants.FILE_OPEN,
              24593, // FILE_DIRECTORY_FILE | FILE_SYNCHRONOUS_IO_ALERT
                     // | FILE_OPEN_BY_FILE_ID | FILE_OPEN_FOR_BACKUP_INTENT
              parentFileName)) {
        // Each child of this parent is opened while the parent handle is still open, because the
        // child open is relative to it.
        for (String nextChild : nextParent.getValue()) {
          String childFileName =
              strRes.format(
                  "child.0.via.parent.1.of.2",
                  nextChild,
                  HexFormat.toHexString(parentFileId),
                  handle.getFileName());
          // Each child is opened with attribute-read access only and closed right after its basic
          // information is read. An exception from any open or query ends the whole method, and
          // try-with-resources closes the handles already opened.
          try (SafeFileHandle childHandle =
              createFileRelativeByName(
                  parentHandle,
                  nextChild,
                  1048704, // SYNCHRONIZE | FILE_READ_ATTRIBUTES
                  0,
                  0,
                  7, // FILE_SHARE_READ | FILE_SHARE_WRITE | FILE_SHARE_DELETE
                  Win32Constants.FILE_OPEN,
                  2113616, // FILE_SYNCHRONOUS_IO_ALERT | FILE_NON_DIRECTORY_FILE
                           // | FILE_OPEN_FOR_BACKUP_INTENT | FILE_OPEN_REPARSE_POINT
                  childFileName)) {
            // The result is unused; the child is only opened, queried and closed
            // through its parent folder.
            getFileBasicInfo(childHandle);
          }
        }
      }
    }
  }

  /**
   * Throws on any status that is not a success, and otherwise wraps fileHandleOut[0]. ioStatusOut
   * is filled by the native call but never read here.
   */
  SafeFileHandle createFileRelativeById(
      SafeFileHandle dirHandle,
      long fileId,
      int DesiredAccess,
      int AllocationSize,
      int FileAttributes,
      int ShareAccess,
      int CreateDisposition,
      int CreateOptions,
      String fileNameForMessaging)
      throws IOException {
    long[] fileHandleOut = new long[1];
    int[] ioStatusOut = new int[1];

    NTSTATUS errCode =
        createFileRelativeById0(
            dirHandle,
            fileId,
            DesiredAccess,
            AllocationSize,
            FileAttributes,
            ShareAccess,
            CreateDisposition,
            CreateOptions,
            fileHandleOut,
            ioStatusOut);

    if (errCode.isSuccess()) {
      return new SafeFileHandle(strRes, this, fileNameForMessaging, fileHandleOut[0]);
    }

    throw Win32Errors.interpretIoError(
        strRes.getString("open.file.failed"), fileNameForMessaging, errCode);
  }

  private NTSTATUS createFileRelativeById0(
      SafeFileHandle dirHandle,
      long fileId,
      int DesiredAccess,
      int AllocationSize,
      int FileAttributes,
      int ShareAccess,
      int CreateDisposition,
      int CreateOptions,
      long[] fileHandleOut,
      int[] ioStatusOut) {
    try (ResponsivenessMonitor.Session session = monitor.enter("NtCreateFile")) {
      // FILE_OPEN_BY_FILE_ID is OR-ed into CreateOptions, so the flag is always set. OR-ing a flag
      // the caller already included leaves the value unchanged.
      return Win32NtDll.ntCreateFile(
          fileHandleOut,
          DesiredAccess,
          dirHandle.getHandle(),
          fileId,
          ioStatusOut,
          AllocationSize,
          FileAttributes,
          ShareAccess,
          CreateDisposition,
          CreateOptions | Win32Constants.FILE_OPEN_BY_FILE_ID);
    }
  }

  /**
   * Works like createFileRelativeById, but the name string goes to NtCreateFile with the directory
   * handle and without the safeFileName step. CreateOptions pass through unchanged.
   */
  SafeFileHandle createFileRelativeByName(
      SafeFileHandle dirHandle,
      String RelativeOrAbsoluteFileName,
      int DesiredAccess,
      int AllocationSize,
      int FileAttributes,
      int ShareAccess,
      int CreateDisposition,
      int CreateOptions,
      String fileNameForMessaging)
      throws IOException {
    long[] fileHandleOut = new long[1];
    int[] ioStatusOut = new int[1];

    NTSTATUS errCode =
        createFileRelativeByName0(
            dirHandle,
            RelativeOrAbsoluteFileName,
            DesiredAccess,
            AllocationSize,
            FileAttributes,
            ShareAccess,
            CreateDisposition,
            CreateOptions,
            fileHandleOut,
            ioStatusOut);

    if (errCode.isSuccess()) {
      return new SafeFileHandle(strRes, this, fileNameForMessaging, fileHandleOut[0]);
    }

    throw Win32Errors.interpretIoError(
        this.strRes.getString("open.file.failed"), fileNameForMessaging, errCode);
  }

  /**
   * Returns the NTSTATUS without throwing, so createFileRelativeByName alone decides between
   * wrapping the handle and raising an error.
   */
  private NTSTATUS createFileRelativeByName0(
      SafeFileHandle dirHandle,
      String RelativeOrAbsoluteFileName,
      int DesiredAccess,
      int AllocationSize,
      int FileAttributes,
      int ShareAccess,
      int CreateDisposition,
      int CreateOptions,
      long[] fileHandleOut,
      int[] ioStatusOut) {
    try (ResponsivenessMonitor.Session session = monitor.enter("NtCreateFile")) {
      return Win32NtDll.ntCreateFile(
          fileHandleOut,
          DesiredAccess,
          dirHandle.getHandle(),
          RelativeOrAbsoluteFileName,
          ioStatusOut,
          AllocationSize,
          FileAttributes,
          ShareAccess,
          CreateDisposition,
          CreateOptions);
    }
  }
}
