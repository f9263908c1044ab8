/*
 * Restores scanned items, links and directory nodes onto a Windows disk, resolving each TreePath
 * through the inherited getOutputPath. Every output opens a handle with backup semantics and
 * applies extra data from the ExtraMap: a 40-byte basic-info record (stored, or built from
 * lastModified), a security descriptor only when restoreExtra is set and one is present, and
 * reparse data for links. File content goes through Win32ItemWriter, whose calls must run as
 * start, write, commit, close: start marks the file for deletion and sizes it, commit cancels the
 * deletion and applies metadata. Directories are created by create and given metadata later by
 * writeExtra.
 */
package com.jalvelio.disk.win32;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.disk.DiskMountOutput;
import com.jalvelio.disk.security.Win32SecurityDescriptor;
import com.jalvelio.errors.win32.Win32Errors;
import com.jalvelio.scan.ItemOutput;
import com.jalvelio.scan.ItemWriter;
import com.jalvelio.scan.LinkOutput;
import com.jalvelio.scan.NodeOutput;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.Arrays;

import javax.annotation.Nonnull;

class Win32MountOutput extends DiskMountOutput {

  // private constants
  private static final int GENERIC_READ = 0x80000000;
  private static final int GENERIC_WRITE = 0x40000000;
  private static final int DELETE = 0x00010000;
  private static final int WRITE_DAC = 0x00040000;
  private static final int WRITE_OWNER = 0x00080000;
  private static final int ACCESS_SYSTEM_SECURITY = 0x01000000;
  private static final int FILE_READ_ATTRIBUTES = 0x00000080;
  private static final int FILE_WRITE_ATTRIBUTES = 0x00000100;

  /**
   * Creation dispositions: CREATE_NEW fails if the path exists, CREATE_ALWAYS replaces it,
   * OPEN_EXISTING requires it and OPEN_ALWAYS opens or creates it.
   */
  private static final int CREATE_NEW = 1;
  private static final int CREATE_ALWAYS = 2;
  private static final int OPEN_EXISTING = 3;
  private static final int OPEN_ALWAYS = 4;

  /**
   * Backup semantics are needed to open directory handles; OPEN_REPARSE_POINT makes the handle
   * address a link itself rather than its target.
   */
  private static final int FILE_FLAG_BACKUP_SEMANTICS = 0x02000000;
  private static final int FILE_FLAG_OPEN_REPARSE_POINT = 0x00200000;
  private static final int FILE_FLAG_SEQUENTIAL_SCAN = 0x08000000;

  private static final int FILE_ATTRIBUTE_HIDDEN = 0x00000002;
  private static final int FILE_ATTRIBUTE_SYSTEM = 0x00000004;
  private static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010;
  private static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;

  private static final int FILE_BEGIN = 0;

  /**
   * Information classes for SetFileInformationByHandle; each payload is built as a raw
   * little-endian byte array below.
   */
  private static final int FILE_INFORMATION_CLASS_FileBasicInfo = 0;
  private static final int FILE_INFORMATION_CLASS_FileDispositionInfo = 4;
  private static final int FILE_INFORMATION_CLASS_FileAllocationInfo = 5;
  private static final int FILE_INFORMATION_CLASS_FileEndOfFileInfo = 6;

  /**
   * Stream id and attribute values for the header that precedes data written through
   * BackupWriteContext.
   */
  private static final int BACKUP_SECURITY_DATA = 3;
  private static final int BACKUP_REPARSEDATA = 8;
  private static final int STREAM_CONTAINS_SECURITY_DATA = 2;

  /**
   * ExtraMap key of the 40-byte basic-info record, read by getBasicInfo and patched by createNode.
   */
  private static final String BASIC_INFO = "WIN32_FILE_BASIC_INFO";

  // private fields
  private final StringResource strRes;
  private final ThreadControl threadControl;

  private final FileService fileService;

  /**
   * Uses the shared ThreadControl and FileService instances; the private constructor lets them be
   * passed in.
   */
  Win32MountOutput(@Nonnull StringResource strRes) {
    this(strRes, ThreadControl.INSTANCE, FileService.INSTANCE);
  }

  private Win32MountOutput(
      @Nonnull StringResource strRes,
      @Nonnull ThreadControl threadControl,
      @Nonnull FileService fileService) {

    // The same FileService serves the superclass and this class's directory creation and item
    // deletion.
    super(fileService, strRes);
    this.fileService = fileService;

    checkNotNull(strRes, "strRes");

    this.strRes = strRes;
    this.threadControl = threadControl;
  }

  @Override
  public ItemOutput createItem(
      TreePath tp,
      long size,
      String dataFormat,
      long lastModified,
      ExtraMap extraMap,
      boolean restoreExtra) {

    // Only "STANDARD" is accepted; any other format fails with IllegalArgumentException before a
    // path is resolved.
    checkArgument("STANDARD".equals(dataFormat), "Unsupported data format {}", dataFormat);

    Path path = getOutputPath(tp);

    return new Win32ItemOutput(
        path, size, lastModified, extraMap, restoreExtra, strRes, threadControl, fileService);
  }

  /**
   * Holds one item's target and metadata; nothing on disk is touched until createWriter,
   * writeExtra or delete is called.
   */
  private static class Win32ItemOutput implements ItemOutput {

    // private fields
    private final Path path;
    private final long size;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final boolean restoreExtra;

    private final StringResource strRes;
    private final ThreadControl threadControl;
    private final FileService fileService;

    private Win32ItemOutput(
        Path path,
        long size,
        long lastModified,
        ExtraMap extraMap,
        boolean restoreExtra,
        @Nonnull StringResource strRes,
        @Nonnull ThreadControl threadControl,
        @Nonnull FileService fileService) {

      checkNotNull(strRes, "strRes");

      this.path = path;
      this.size = size;
      this.lastModified = lastModified;
      this.extraMap = extraMap;
      this.restoreExtra = restoreExtra;
      this.strRes = strRes;
      this.threadControl = threadControl;
      this.fileService = fileService;
    }

    @Override
    public ItemWriter createWriter(boolean overwrite) throws IOException {

      ExtraData basicInfo = getBasicInfo(lastModified, extraMap, DefaultBasicInfoFunction.FILE);
      // Null when restoreExtra is false or the map has no descriptor; null also keeps the security
      // rights out of the access mask.
      byte[] securityDescriptor = restoreExtra ? Win32SecurityDescriptor.from(extraMap).map(Win32SecurityDescriptor::getData).orElse(null) : null;

      // DELETE is needed because the writer sets a delete disposition on this handle.
      int desiredAccess = GENERIC_WRITE | GENERIC_READ | DELETE;
      if (securityDescriptor != null) {
        // Owner, DACL and SACL are written through the backup stream, so these rights are
        // requested only when a descriptor will be applied.
        desiredAccess |= WRITE_DAC | WRITE_OWNER | ACCESS_SYSTEM_SECURITY;
      }

      // One retry: an access-denied open resets the file's attributes to FILE_ATTRIBUTE_NORMAL,
      // clearing read-only, hidden or system flags, and opens again; a second failure propagates.
      try {
        return createItemWriter(overwrite, basicInfo, securityDescriptor, desiredAccess);
      } catch (AccessDeniedException ex) {
        clearAttributes();
        return createItemWriter(overwrite, basicInfo, securityDescriptor, desiredAccess);
      }
    }

    private ItemWriter createItemWriter(boolean overwrite, ExtraData basicInfo, byte[] securityDescriptor, int desiredAccess) throws IOException {
      SafeFileHandle safeFileHandle = createSafeFileHandle(overwrite, desiredAccess);
      return new Win32ItemWriter(safeFileHandle, size, basicInfo, securityDescriptor, strRes, threadControl);
    }

    private SafeFileHandle createSafeFileHandle(boolean overwrite, int desiredAccess) throws IOException {
      // overwrite picks CREATE_ALWAYS, which replaces an existing file; otherwise CREATE_NEW fails
      // when the path exists.
      return new SafeFileHandle(
          path, desiredAccess, overwrite ? CREATE_ALWAYS : CREATE_NEW, FILE_FLAG_BACKUP_SEMANTICS | FILE_FLAG_SEQUENTIAL_SCAN, strRes);
    }

    private void clearAttributes() throws IOException {

      // A nonzero SetFileAttributes result is treated as a Win32 error code and reported as an
      // open failure, which ends the retry in createWriter.
      String fileName = Win32FileUtils.safeFileName(path.toFile().getAbsolutePath());
      int error = Win32Kernel.SetFileAttributes(fileName, FILE_ATTRIBUTE_NORMAL);
      if (error != 0) {
        throw Win32Errors.interpretIoError(strRes, strRes.getString("open.file.failed"), fileName, error);
      }
    }

    @Override
    public Path getOutputPath() {
      return path;
    }

    @Override
    public void delete() throws IOException {
      fileService.delete(path);
    }

    @Override
    public void writeExtra() throws IOException {

      // Opens with OPEN_ALWAYS, so a missing item is created empty; only attribute rights are
      // requested, plus security rights when a descriptor is present.
      ExtraData basicInfo = getBasicInfo(lastModified, extraMap, DefaultBasicInfoFunction.FILE);
      byte[] securityDescriptor = restoreExtra ? Win32SecurityDescriptor.from(extraMap).map(Win32SecurityDescriptor::getData).orElse(null) : null;

      int desiredAccess = FILE_READ_ATTRIBUTES | FILE_WRITE_ATTRIBUTES;
      if (securityDescriptor != null) {
        desiredAccess |= WRITE_DAC | WRITE_OWNER | ACCESS_SYSTEM_SECURITY;
      }

      try (SafeFileHandle handle = new SafeFileHandle(path, desiredAccess, OPEN_ALWAYS, FILE_FLAG_BACKUP_SEMANTICS | FILE_FLAG_SEQUENTIAL_SCAN, strRes)) {
        // Security is applied before basic info, the same order commit uses.
        if (securityDescriptor != null) {
          setSecurityDescriptor(handle, securityDescriptor, strRes);
        }

        setBasicFileInfo(handle, basicInfo, strRes);
      }
    }
  }

  /**
   * Owns the handle for one item's content. If close runs without a successful commit, the delete
   * disposition set by start is still on, so the file is removed when the handle closes.
   */
  private static class Win32ItemWriter implements ItemWriter {

    // private fields
    private final SafeFileHandle handle;
    private final long size;
    private final ExtraData basicFileInfo;
    private final byte[] securityDescriptor;

    private final StringResource strRes;
    private final ThreadControl threadControl;

    /**
     * Out-parameter for WriteFile's byte count, reused by every write.
     */
    private final int[] written = new int[1];

    /**
     * initialized makes the disposition and size setup run once even if start is called again;
     * position counts bytes written since the last setFilePointer.
     */
    private boolean initialized;
    private long position;

    private Win32ItemWriter(
        SafeFileHandle handle,
        long size,
        ExtraData basicFileInfo,
        byte[] securityDescriptor,
        @Nonnull StringResource strRes,
        @Nonnull ThreadControl threadControl) {

      checkNotNull(strRes, "strRes");

      this.handle = handle;
      this.size = size;
      this.basicFileInfo = basicFileInfo;
      this.securityDescriptor = securityDescriptor;
      this.strRes = strRes;
      this.threadControl = threadControl;
    }

    private void setFileDisposition(boolean delete) throws IOException {
      // The payload is one byte: 1 marks the file for deletion when its handle closes, 0 cancels
      // that.
      int error = Win32Kernel.SetFileInformationByHandle(handle.getHandle(), FILE_INFORMATION_CLASS_FileDispositionInfo, new byte[]{delete ? (byte) 1 : 0});
      if (error != 0) {
        throw Win32Errors.interpretIoError(strRes, strRes.getString("setting.file.disposition.failed"), handle.getFileName(), error);
      }
    }

    private void setAllocationSize(long allocationSize) throws IOException {
      // Eight-byte little-endian payload; for example 4096 becomes 00 10 00 00 00 00 00 00.
      ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES)
          .order(ByteOrder.LITTLE_ENDIAN)
          .putLong(allocationSize);

      int error = Win32Kernel.SetFileInformationByHandle(handle.getHandle(), FILE_INFORMATION_CLASS_FileAllocationInfo, buffer.array());
      if (error != 0) {
        throw Win32Errors.interpretIoError(strRes, strRes.getString("setting.file.allocation.size.failed"), handle.getFileName(), error);
      }
    }

    private void setEndOfFile(long endOfFile) throws IOException {
      ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES)
          .order(ByteOrder.LITTLE_ENDIAN)
          .putLong(endOfFile);

      // Same eight-byte little-endian layout as the allocation size, giving the file length in
      // bytes.
      int error = Win32Kernel.SetFileInformationByHandle(handle.getHandle(), FILE_INFORMATION_CLASS_FileEndOfFileInfo, buffer.array());
      if (error != 0) {
        throw Win32Errors.interpretIoError(strRes, strRes.getString("setting.end.of.file.failed"), handle.getFileName(), error);
      }
    }

    private void setFilePointer(long position) throws IOException {

      // Seeks relative to the file start; position is updated only after success, so write's
      // bounds check counts from the new offset.
      int error = Win32Kernel.SetFilePointerEx(handle.getHandle(), position, FILE_BEGIN);
      if (error != 0) {
        throw Win32Errors.interpretIoError(strRes, strRes.getString("setting.file.pointer.failed"), handle.getFileName(), error);
      }

      this.position = position;
    }

    private void initialize() throws IOException {
      if (initialized) {
        return;
      }

      initialized = true;

      // Deletion is armed before the file is sized, so a failure at any later step leaves nothing
      // once the handle closes.
      setFileDisposition(true);
      setEndOfFile(size);
    }

    @Override
    public void start() throws IOException {
      initialize();
      // Rewinding after initialize lets a repeated start rewrite the content from the beginning
      // without redoing setup.
      setFilePointer(0L);
    }

    @Override
    public int write(final byte[] buffer, final int offset, final int length) throws IOException {

      // For size 100, position 90 and length 20, 110 > 100 fails with IllegalStateException before
      // anything is written.
      checkState((position + length) <= size, "writing more than item size: {} > {}", position + length, size);

      // Checked before each write; the InterruptedIOException leaves the file marked for deletion.
      if (threadControl.isInterrupted()) {
        throw new InterruptedIOException();
      }

      int error = Win32Kernel.WriteFile(handle.getHandle(), buffer, offset, length, written);
      if (error != 0) {
        throw Win32Errors.interpretIoError(strRes, strRes.getString("close.file.failed"), handle.getFileName(), error);
      }

      // Advances by the bytes actually written, which the caller also receives and which can be
      // fewer than length.
      position += written[0];

      return written[0];
    }

    @Override
    public void commit() throws IOException {
      // Exactly size bytes must have been written; with size 100 and position 60 this throws and
      // the file stays marked for deletion.
      checkState(position == size, "item not fully written: {} != {}", position, size);

      setEndOfFile(size);
      // Cancelling the deletion is what makes the file survive close.
      setFileDisposition(false);

      if (securityDescriptor != null) {
        setSecurityDescriptor(handle, securityDescriptor, strRes);
      }

      // Basic info goes last, after all writes, so the restored timestamps are not changed by
      // later content writes.
      setBasicFileInfo(handle, basicFileInfo, strRes);
    }

    @Override
    public void close() throws IOException {
      handle.close();
    }
  }

  @Override
  public LinkOutput createItemLink(
      TreePath tp, long lastModified, ExtraMap extraMap, boolean restoreExtra) {

    Path path = getOutputPath(tp);

    return new Win32LinkOutput(path, lastModified, extraMap, LinkType.ITEM, restoreExtra);
  }

  @Override
  public LinkOutput createNodeLink(
      TreePath tp, long lastModified, ExtraMap extraMap, boolean restoreExtra) {

    Path path = getOutputPath(tp);

    // Node links are wrapped so the directory exists first, because Win32LinkOutput opens NODE
    // links with OPEN_EXISTING.
    return new NodeLinkOutputAdapter(new Win32LinkOutput(path, lastModified, extraMap, LinkType.NODE, restoreExtra), path);
  }

  /**
   * An enumeration of link types.
   */
  private enum LinkType {

    // Values
    ITEM,
    NODE
  }

  private class Win32LinkOutput implements LinkOutput {

    // private fields
    private final Path path;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final LinkType linkType;
    private final boolean restoreExtra;

    Win32LinkOutput(Path path, long lastModified, ExtraMap extraMap, LinkType linkType, boolean restoreExtra) {
      this.path = path;
      this.lastModified = lastModified;
      this.extraMap = extraMap;
      this.linkType = linkType;
      this.restoreExtra = restoreExtra;
    }

    /** {@inheritDoc} */
    @Override
    public void create(boolean overwrite) throws IOException {

      // The default record marks items as normal files and nodes as directories; it is used only
      // when the map holds no basic info.
      DefaultBasicInfoFunction basicInfoType = linkType.equals(LinkType.ITEM) ? DefaultBasicInfoFunction.FILE : DefaultBasicInfoFunction.DIRECTORY;
      ExtraData basicInfo = getBasicInfo(lastModified, extraMap, basicInfoType);
      byte[] securityDescriptor = restoreExtra ? Win32SecurityDescriptor.from(extraMap).map(Win32SecurityDescriptor::getData).orElse(null) : null;
      // Null when the map has no reparse data or it describes a mount point, so such a link keeps
      // only its security and basic info.
      byte[] reparseStructure = getReparseData(extraMap);

      int desiredAccess = FILE_READ_ATTRIBUTES | FILE_WRITE_ATTRIBUTES;

      if (securityDescriptor != null) {
        desiredAccess |= WRITE_DAC | WRITE_OWNER | ACCESS_SYSTEM_SECURITY;
      }

      // A node link opens the directory the adapter created; an item link creates its file,
      // replacing it only when overwrite is set.
      int creationDisposition = linkType.equals(LinkType.NODE) ? OPEN_EXISTING : (overwrite ? CREATE_ALWAYS : CREATE_NEW);

      try (SafeFileHandle handle = new SafeFileHandle(
          path,
          desiredAccess,
          creationDisposition,
          FILE_FLAG_BACKUP_SEMANTICS | FILE_FLAG_OPEN_REPARSE_POINT | FILE_FLAG_SEQUENTIAL_SCAN,
          strRes)) {

        // Reparse data is written first, then security, then basic info, all through the same
        // handle opened on the link itself.
        if (reparseStructure != null) {
          setReparsePoint(handle, reparseStructure, strRes);
        }

        if (securityDescriptor != null) {
          setSecurityDescriptor(handle, securityDescriptor, strRes);
        }

        setBasicFileInfo(handle, basicInfo, strRes);
      }
    }

    private byte[] getReparseData(ExtraMap extraMap) {

      return ReparseData.from(extraMap)
          .map(extraData -> {

            byte[] data = extraData.getData();
            ReparseData reparseData = new ReparseData(data);

            // Returning null from the mapper leaves an empty Optional, so orElse yields null for
            // mount points.
            return ReparseDataHelper.isMountPoint(reparseData) ? null : data;
          })
          .orElse(null);
    }

    @Override
    public Path getOutputPath() {
      return path;
    }

    /**
     * Empty because create already applies every piece of metadata.
     */
    @Override
    public void writeExtra() throws IOException {
      /* deliberately do nothing */
    }
  }

  private class NodeLinkOutputAdapter implements LinkOutput {

    // private fields
    private final LinkOutput output;
    private final Path path;

    private NodeLinkOutputAdapter(LinkOutput output, Path path) {
      this.output = output;
      this.path = path;
    }

    @Override
    public void create(boolean overwrite) throws IOException {

      try {
        // A path without a parent gets no directory created. On FileAlreadyExistsException,
        // overwrite false rethrows; otherwise a regular file or symbolic link there is deleted and
        // replaced by a directory, and an existing directory is kept.
        if (path.getParent() != null) {
          fileService.createDirectory(path);
        }
      } catch (FileAlreadyExistsException ex) {
        if (!overwrite) {
          throw ex;
        }

        if (fileService.isRegularFile(path) || fileService.isSymbolicLink(path)) {
          fileService.delete(path);
          fileService.createDirectory(path);
        }
      }

      // Runs after the directory step so the wrapped output's OPEN_EXISTING open finds the
      // directory.
      output.create(overwrite);
    }

    @Override
    public void writeExtra() throws IOException {
      output.writeExtra();
    }

    @Override
    public Path getOutputPath() {
      return output.getOutputPath();
    }
  }

  @Override
  public NodeOutput createNode(
          TreePath originalPath,
          TreePath alternatePath,
          long lastModified,
          ExtraMap extraMap,
          boolean restoreExtra) {

    // If the source node has depth 1 and the target node a depth > 1, clear the
    // "HIDDEN" and "SYSTEM" attributes when both are set.
    if ((originalPath.getElementCount() == 1) && (alternatePath.getElementCount() > 1)) {
      ExtraData fileBasicInfo = extraMap.get(BASIC_INFO);
      if (fileBasicInfo != null) {
        // The record is copied, so the patch goes only into the new map entry and the caller's
        // data stays unchanged.
        ByteBuffer data = ByteBuffer.wrap(Arrays.copyOf(fileBasicInfo.getData(), fileBasicInfo.getData().length))
            .order(ByteOrder.LITTLE_ENDIAN);
        data.position(4 * 8);
        // Attributes sit at byte offset 32, after four 8-byte times, matching the layout
        // DefaultBasicInfoFunction writes.
        int attributes = data.getInt();
        if ((attributes & FILE_ATTRIBUTE_HIDDEN) == FILE_ATTRIBUTE_HIDDEN && (attributes & FILE_ATTRIBUTE_SYSTEM) == FILE_ATTRIBUTE_SYSTEM) {
          data.position(4 * 8);
          // For example 0x16 (directory, system, hidden) becomes 0x10; a value with only one of
          // the two flags is left as it is.
          data.putInt(attributes & ~(FILE_ATTRIBUTE_HIDDEN | FILE_ATTRIBUTE_SYSTEM));
          extraMap = extraMap.put(BASIC_INFO, ExtraData.of(data.array()));
        }
      }
    }

    // The output goes to alternatePath; originalPath is used only for the depth test.
    return new Win32NodeOutput(getOutputPath(alternatePath), lastModified, extraMap, restoreExtra);
  }

  private class Win32NodeOutput implements NodeOutput {

    // private fields
    private final Path outputPath;
    private final long lastModified;
    private final ExtraMap extraMap;
    private final boolean restoreExtra;

    Win32NodeOutput(
        Path outputPath,
        long lastModified,
        ExtraMap extraMap,
        boolean restoreExtra) {

      this.outputPath = outputPath;
      this.lastModified = lastModified;
      this.extraMap = extraMap;
      this.restoreExtra = restoreExtra;
    }

    @Override
    public void create(boolean overwrite) throws IOException {

      // Same directory handling as NodeLinkOutputAdapter.create; no metadata is written here.
      try {
        if (outputPath.getParent() != null) {
          fileService.createDirectory(outputPath);
        }
      } catch (FileAlreadyExistsException ex) {
        if (!overwrite) {
          throw ex;
        }

        if (fileService.isRegularFile(outputPath) || fileService.isSymbolicLink(outputPath)) {
          fileService.delete(outputPath);
          fileService.createDirectory(outputPath);
        }
      }
    }

    @Override
    public Path getOutputPath() {
      return outputPath;
    }

    @Override
    public void writeExtra() throws IOException {

      // Metadata for a node is applied only here, with the DIRECTORY default when no record is
      // stored.
      ExtraData basicInfo = getBasicInfo(lastModified, extraMap, DefaultBasicInfoFunction.DIRECTORY);
      byte[] securityDescriptor = restoreExtra ? Win32SecurityDescriptor.from(extraMap).map(Win32SecurityDescriptor::getData).orElse(null) : null;

      int desiredAccess = FILE_READ_ATTRIBUTES | FILE_WRITE_ATTRIBUTES;
      if (securityDescriptor != null) {
        desiredAccess |= WRITE_DAC | WRITE_OWNER | ACCESS_SYSTEM_SECURITY;
      }

      // OPEN_ALWAYS creates the directory entry as a file if it is missing, since no directory
      // flag is passed on open.
      try (SafeFileHandle handle = new SafeFileHandle(outputPath, desiredAccess, OPEN_ALWAYS, FILE_FLAG_BACKUP_SEMANTICS | FILE_FLAG_SEQUENTIAL_SCAN, strRes)) {
        if (securityDescriptor != null) {
          setSecurityDescriptor(handle, securityDescriptor, strRes);
        }

        setBasicFileInfo(handle, basicInfo, strRes);
      }
    }
  }

  /**
   * Builds the fallback basic-info record for files and directories, differing only in the
   * attributes field.
   */
  private enum DefaultBasicInfoFunction {

    FILE(FILE_ATTRIBUTE_NORMAL),
    DIRECTORY(FILE_ATTRIBUTE_DIRECTORY);

    // private fields
    private final int attributes;

    DefaultBasicInfoFunction(int attributes) {
      this.attributes = attributes;
    }

    public ExtraData create(long lastModified) {

      // 40 bytes: creation, last access, last write and change times as 8-byte values, a 4-byte
      // attribute field and 4 trailing zero bytes. Zero times leave those timestamps unchanged
      // when the record is applied, so only the last write time is set.
      byte[] bytes = new byte[40];

      ByteBuffer buffer = ByteBuffer.wrap(bytes);

      buffer.order(ByteOrder.LITTLE_ENDIAN);

      // creation time
      buffer.putLong(0L);                                                                     // creation time

      // last access time
      buffer.putLong(0L);                                                                     // last access time

      // last write time
      buffer.putLong(Win32FileUtils.javaTimeToWindowsFileTime(lastModified));                      // last write time

      // change time
      buffer.putLong(0L);                                                                     // change time

      // attributes
      buffer.putInt(attributes);                                                              // file attributes

      return ExtraData.of(bytes);
    }
  }

  /**
   * A stored record is returned unchanged and lastModified is then ignored; otherwise the default
   * is built from lastModified.
   */
  private static ExtraData getBasicInfo(long lastModified, ExtraMap extraMap, DefaultBasicInfoFunction defaultBasicInfoFunction) {
    ExtraData basicInfo = extraMap.get(BASIC_INFO);
    if (basicInfo != null) {
      return basicInfo;
    }

    return defaultBasicInfoFunction.create(lastModified);
  }

  private static void setReparsePoint(SafeFileHandle handle, byte[] reparseStructure, @Nonnull StringResource strRes) throws IOException {

    // The stream header has no attributes, an empty name and a size equal to the reparse data
    // length, and the data follows it in the same backup context.
    Win32StreamId streamId = new Win32StreamId(
        BACKUP_REPARSEDATA,
        0,
        reparseStructure.length,
        new byte[0],
        0L);

    byte[] streamIdBytes = streamId.toBytes();

    try (BackupWriteContext backupWriteContext = new BackupWriteContext(handle, false, strRes)) {
      backupWriteContext.write(streamIdBytes, 0, streamIdBytes.length);
      backupWriteContext.write(reparseStructure, 0, reparseStructure.length);
    }
  }

  private static void setSecurityDescriptor(SafeFileHandle handle, byte[] securityDescriptor, @Nonnull StringResource strRes) throws IOException {

    // Same header layout as setReparsePoint, but flagged as containing security data and sized to
    // the descriptor.
    Win32StreamId streamId = new Win32StreamId(
        BACKUP_SECURITY_DATA,
        STREAM_CONTAINS_SECURITY_DATA,
        securityDescriptor.length,
        new byte[0],
        0L);

    byte[] streamIdBytes = streamId.toBytes();

    try (BackupWriteContext backupWriteContext = new BackupWriteContext(handle, true, strRes)) {
      backupWriteContext.write(streamIdBytes, 0, streamIdBytes.length);
      backupWriteContext.write(securityDescriptor, 0, securityDescriptor.length);
    }
  }

  private static void setBasicFileInfo(SafeFileHandle handle, ExtraData basicFileInfo, @Nonnull StringResource strRes) throws IOException {

    // The record bytes are passed as they are, so they must already follow the 40-byte layout
    // built by DefaultBasicInfoFunction.
    int error = Win32Kernel.SetFileInformationByHandle(handle.getHandle(), FILE_INFORMATION_CLASS_FileBasicInfo, basicFileInfo.getData());
    if (error != 0) {
      throw Win32Errors.interpretIoError(strRes, strRes.getString("setting.basic.file.information.failed"), handle.getFileName(), error);
    }
  }
}
