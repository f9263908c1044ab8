/*
 * Turns ordinary Win32 files into placeholder stubs and recognises existing ones. stub() first
 * confirms that the file still has the thumbprint's size and the given last-write time. It then
 * writes a reparse point carrying a serialized InstantDataStubInfo, makes the file sparse and
 * zeroes its data. Detection works the other way: getStub() screens a scanned item's cached
 * attributes, and for reparse points walks the file's backup streams until a reparse-data stream
 * parses as a stub. Every handle comes from openFile, so all share one access and flag scheme.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.scan.MountInput;
import com.jalvelio.scan.ScanItem;
import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.AccessDeniedException;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32ItemStubControl implements Win32ItemStubInput, RsRecallStubInfoParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32ItemStubControl.class);

    private static final int FILE_SHARE_ALL = 7;

    private final StringResource strRes;
    private final Win32DiskApi diskApi;

    public Win32ItemStubControl(StringResource strRes, Win32DiskApi diskApi) {
        this.strRes = strRes;
        this.diskApi = diskApi;
    }

    private String getStubAttributeName() {
        return "reparse point";
    }

    private boolean isStubAttributeSet(FileAttributeSet attributes) {
        return attributes.isReparsePoint();
    }

    /**
     * Reads only reparse-data streams, taking up to 280 bytes in a single read and passing the
     * byte count actually read to getStubFromReparseData. Any other stream gives empty so the
     * caller can skip it.
     */
    private Optional<InstantDataStubInfo> readStubInfo(BackupOperatorStream stream) throws IOException {
        if (stream.getId() == Win32StreamId.BACKUP_REPARSE_DATA) {
            final byte [] buffer = new byte[280];
            int length = stream.read(buffer);
            return getStubFromReparseData(buffer, length);
        }
        return Optional.empty();
    }

    private void writeStubData(SafeFileHandle handle, byte [] stubData) throws IOException {
        // Little-endian layout: a 4-byte tag, a 2-byte data length, 2 reserved bytes, then the
        // GUID, which fills the rest of the 24-byte header, then the stub. For example, a 100-byte
        // stub gives a 124-byte buffer whose length field is 100. getStubFromReparseData reads the
        // payload back from offset 24, so the two must agree.
        byte [] reparseData = Memory.newByteArray(24 + stubData.length);
        ByteBuffer byteBuffer = ByteBuffer.wrap(reparseData).order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(80); // reparse tag
        byteBuffer.putShort((short) stubData.length);     // reparse data length
        byteBuffer.putShort((short)0); // reserved
        byteBuffer.put(InstantDataStubInfo.REPARSE_GUID.toBytes()); // GUID
        byteBuffer.put(stubData);  // stub

        diskApi.setReparsePoint(handle, reparseData);
    }

    /**
     * Only a COMPOUND hash with a 32768-byte block size is accepted; anything else throws
     * IllegalArgumentException before any bytes are built. The attributes passed in are recorded
     * in the stub.
     */
    private byte [] getStubData(UUID hydrationId, long lastModified, Thumbprint thumbprint, int attributes) {
        Preconditions.checkArgument(thumbprint.getHash().getType() == HashType.COMPOUND, "invalid thumbprint type");
        Preconditions.checkArgument(thumbprint.getHash().getBlockSize() == 32768, "invalid thumbprint block size");
        return InstantDataStubInfo.create(4698753346562562570L, 3, thumbprint.getHash().getType().byteValue, 
                thumbprint.getHash().getData(), thumbprint.getHash().getTypeByte(), 
                thumbprint.getSize(), lastModified, hydrationId, attributes).toBytes();
    }

    private boolean isPossiblyResidentInMFT(long size) {
        // getStub refuses items below 1024 bytes, so a 500-byte file is never a candidate while a
        // 2000-byte one can be.
        return size < 1024L;
    }

    /**
     * @return number of bytes actually freed on the volume
     */
    public long stub(String physicalPath, UUID hydrationId, long lastModified, Thumbprint thumbprint) throws IOException {
        // The first attempt opens exclusively with data write access. Only an
        // AccessDeniedException leads to clearing read-only and retrying, and the retry passes
        // true so the bit is set again afterwards.
        try (SafeFileHandle fileHandle = openFile(physicalPath, ShareMode.NONE, WriteMode.DATA, BufferMode.BUFFERED)) {
            return stub(fileHandle, hydrationId, lastModified, thumbprint, false);
        } catch ( AccessDeniedException ex ){
            // unsetReadOnly returns false both when the file was not read-only and when clearing
            // failed; either way the original access error is rethrown.
            if (unsetReadOnly(physicalPath)) {
                try (SafeFileHandle fileHandle = openFile(physicalPath, ShareMode.NONE, WriteMode.DATA, BufferMode.BUFFERED)) {
                    return stub(fileHandle, hydrationId, lastModified, thumbprint, true);
                } catch (RuntimeException | IOException ex2) {
                    //set back as it was
                    setReadOnly(physicalPath);
                    // The attribute has already been restored at this point, so a failed retry
                    // leaves the file read-only as it was before the call.
                    throw ex2;
                }
            } else {
                throw ex;
            }
        }
    }

    /**
     * @return true, if we were able to turn off the read-only file attribute 
     */
    private boolean unsetReadOnly(String physicalPath){
        // Errors are logged and turned into false rather than thrown, so the caller surfaces the
        // original access-denied error instead.
        try (SafeFileHandle fileHandle = openFile(physicalPath, ShareMode.NONE, WriteMode.ATTRIBUTES, BufferMode.UNBUFFERED)) {
            FileBasicInformation basicInfo = diskApi.getFileBasicInfo(fileHandle);
            FileAttributeSet attributes = new FileAttributeSet(basicInfo.getFileAttributes());
            if (!attributes.isReadOnly()) {
                return false;
            }
            // The XOR clears bit 1 only because the check above has just confirmed it is set; on a file
            // that is not read-only, the same XOR would set the bit.
            diskApi.setFileAttributes(fileHandle, attributes.getAttributes() ^ FileAttributeSet.FILE_ATTRIBUTE_READONLY);

            return true;
        } catch (IOException ex) {
            LOGGER.error(strRes.format("could.not.make.file.writable.0", physicalPath), ex);
        }

        return false;
    }
    
    private void setReadOnly(String physicalPath) {
        // ORs the bit in, so calling it on a file that is already read-only changes nothing.
        // Failures are only logged, which lets the retry's exception propagate unchanged.
        try (SafeFileHandle fileHandle = openFile(physicalPath, ShareMode.ALL, WriteMode.ATTRIBUTES, BufferMode.UNBUFFERED)) {
            FileBasicInformation basicInfo = diskApi.getFileBasicInfo(fileHandle);
            FileAttributeSet attributes = new FileAttributeSet(basicInfo.getFileAttributes());
            diskApi.setFileAttributes(fileHandle, attributes.getAttributes() | FileAttributeSet.FILE_ATTRIBUTE_READONLY);
        } catch (IOException ex) {
            LOGGER.warn(strRes.format("could.not.make.file.readonly.0", physicalPath), ex);
        }
    }
            
    /**
     * Size and last-write time are compared before anything is written. A mismatch means the file
     * changed since its thumbprint was taken, and InstantDataStubModifiedException is thrown with
     * the file untouched.
     */
    private long stub(SafeFileHandle fileHandle, UUID hydrationId, long lastModified, Thumbprint thumbprint, boolean turnItReadOnly) throws IOException {
        final FileStandardInformation stdInfo = diskApi.getFileStandardInfo(fileHandle);
        if (stdInfo.getEndOfFile() != thumbprint.getSize()) {
            throw new InstantDataStubModifiedException(strRes);
        }

        final FileBasicInformation basicInfo = diskApi.getFileBasicInfo(fileHandle);
        if (basicInfo.getLastWriteTime() != lastModified) {
            throw new InstantDataStubModifiedException(strRes);
        }

        final FileAttributeSet attributes = new FileAttributeSet(basicInfo.getFileAttributes());
        // When read-only was cleared for the retry, the bit is added back here. The attributes
        // recorded in the stub and those finally applied then match what the file originally had.
        final FileAttributeSet newAttributes = attributes.or(new FileAttributeSet(turnItReadOnly ? FileAttributeSet.FILE_ATTRIBUTE_READONLY : 0));

        // A reparse point is accepted only if readStub finds stub info in it. A reparse point of
        // any other kind is reported as a modified file.
        if (isStubAttributeSet(newAttributes)) {
            //See if it is already stubbed...
            final MountInput.StubResult stubResult = readStub(thumbprint.getSize(), lastModified, fileHandle);
            if (stubResult.isStubbed()) {
                // Data is zeroed only while space is still allocated, so a stub that is already
                // fully freed is not written again.
                if (stdInfo.getAllocationSize() > 0) {
                    diskApi.setFileZeroData(fileHandle, 0, Long.MAX_VALUE);
                }
                
                //Set back as it was
                if (turnItReadOnly) {
                    // Without this, a file whose read-only bit was cleared for the retry would
                    // stay writable.
                    diskApi.setFileBasicInfo(fileHandle, basicInfo.getChangeTime(), basicInfo.getCreationTime(), basicInfo.getLastAccessTime(), basicInfo.getLastWriteTime(),
                            newAttributes.getAttributes());
                }
                
                return stdInfo.getAllocationSize();
            } else {
                throw new InstantDataStubModifiedException(strRes);
            }
        }

        // Order for a new stub: the reparse point first, then sparse, then zeroing from 0 to
        // Long.MAX_VALUE, which covers the file whatever its length.
        final byte[] stubData = getStubData(hydrationId, lastModified, thumbprint, newAttributes.getAttributes());

        writeStubData(fileHandle, stubData);
        diskApi.setFileSparse(fileHandle, true);
        diskApi.setFileZeroData(fileHandle, 0, Long.MAX_VALUE);

        //small files are extended to one page and truncated back
        if (thumbprint.getSize() < 4096L) {
            // A 1500-byte file goes to 4096 bytes and back to 1500, so its logical size still
            // equals the thumbprint size afterwards.
            diskApi.setFileLength(fileHandle, 4096L);
            diskApi.setFileLength(fileHandle, thumbprint.getSize());
        }

        // Reapplies the timestamps captured before the writes, so the last-write time still equals
        // lastModified and a later call passes the last-write time check in stub().
        diskApi.setFileBasicInfo(fileHandle, basicInfo.getChangeTime(), basicInfo.getCreationTime(), basicInfo.getLastAccessTime(), basicInfo.getLastWriteTime(),
                newAttributes.or(new FileAttributeSet(FileAttributeSet.FILE_ATTRIBUTE_OFFLINE)).getAttributes());

        diskApi.refreshParentFolders(fileHandle);

        // Allocation size was read before the zeroing, so it reports the space the file held
        // before stubbing.
        return stdInfo.getAllocationSize();
    }

    /**
     * No stub stream and a hydration end offset of 0 both map to 0, so a file without stub info
     * also counts as rehydrated.
     */
    boolean isItemRehydrated(String physicalPath) throws IOException {
        try (SafeFileHandle fileHandle = openFile(physicalPath, ShareMode.ALL, WriteMode.NONE, BufferMode.UNBUFFERED)) {
            long hydrationEndOffset = findAndReadStubStream(fileHandle).map(stubInfo -> stubInfo.getStateSection().getHydrationEndOffset()).orElse(0L);
            if (hydrationEndOffset == 0) {
                LOGGER.debug("Item {} rehydrated (awaiting stub info removal)", physicalPath);
                return true;
            }
            LOGGER.debug("Item {} not rehydrated", physicalPath);
            return false;
        }
    }

    @Override
    public MountInput.StubResult getStub(ScanItem item) throws IOException {
        // Attributes come from the scan's stored basic-info extra, not from the live file. The
        // first matching check wins, so a file that is both encrypted and compressed is reported
        // as "encrypted".
        final ExtraData fileBasicInfoExtra = item.getExtra().get("WIN32_FILE_BASIC_INFO");
        final BasicFileAttributeData basicFileAttributeData = new BasicFileAttributeData(fileBasicInfoExtra.getData());
        final FileAttributeSet attributes = new FileAttributeSet(basicFileAttributeData.getFileAttributes());

        // The stub attribute is checked first because a stubbed file is also made sparse (by
        // stub()), and would otherwise be rejected as "sparse".
        if (isStubAttributeSet(attributes)) {
            try (SafeFileHandle fileHandle = openFile(item.getPhysicalPath(), ShareMode.ALL, WriteMode.NONE, BufferMode.BUFFERED)) {
                return readStub(item.getSize(), item.getLastModified(), fileHandle);
            }
        } else if (attributes.isSparse()) {
            return MountInput.StubResult.no("sparse");
        } else if (attributes.isEncrypted()) {
            return MountInput.StubResult.no("encrypted");
        } else if (attributes.isCompressed()) {
            return MountInput.StubResult.no("compressed");
        } else if (attributes.isSystem()) {
            return MountInput.StubResult.no("system");
        } else if (isPossiblyResidentInMFT(item.getSize())) {
            return MountInput.StubResult.no("possibly resident in MFT");
        }

        return MountInput.StubResult.candidate();
    }

    @Override
    public Win32ItemStubInput.StreamSelector getStubStreamSelector() {
        // Matches the same stream id that readStubInfo reads, so a stream chosen here can be
        // parsed by getStubFromReparseData.
        return stream -> stream.getId() == Win32StreamId.BACKUP_REPARSE_DATA;
    }

    @Override
    public Optional<InstantDataStubInfo> getStubFromReparseData(byte[] data, int length) throws IOException {
        // Four bytes are required before the tag can be read. An unknown tag or GUID gives empty
        // rather than an error, because other kinds of reparse point are valid. The full 24-byte
        // header is checked only after the tag matches.
        if (length < Integer.BYTES) {
            throw new EOFException(strRes.getString("eof.reparse.data"));
        }
        ReparseData reparseData = new ReparseData(data);

        if (80 != reparseData.getReparseTag().getValue()) {
            return Optional.empty();
        }

        // reparse header: tag, length, reserved, GUID
        if (length < 24) {
            throw new EOFException(strRes.getString("eof.reparse.data"));
        }

        if (!InstantDataStubInfo.REPARSE_GUID.equals(reparseData.getReparseGuid())) {
            return Optional.empty();
        }

        final InstantDataStubInfoParser parser = new InstantDataStubInfoParser(strRes);
        // Parses bytes 24 up to length, so a 124-byte read hands 100 bytes to the parser.
        final InstantDataStubInfo stubInfo = parser.parse(Arrays.copyOfRange(data, 24, length));
        return Optional.of(stubInfo);
    }

    @Override
    public Optional<RsRecallStubInfo> getRecallStubInfoFromReparseData(byte [] data,  int length) throws IOException {
        // Exposes only the hydration end offset and the block size from the state section; an
        // empty result stays empty.
        return getStubFromReparseData(data, length).map(x -> { 
            InstantDataStubInfo.StateSection stateSection = x.getStateSection();
            return new RsRecallStubInfo(stateSection.getHydrationEndOffset(), stateSection.getBlockSize());
        });
    }
    
    private MountInput.StubResult readStub(long size, long lastModified, SafeFileHandle fileHandle) throws IOException {
        // When no stub stream is found, the reason reported is the reparse-point attribute name.
        return findAndReadStubStream(fileHandle)
                .map(stubInfo -> new InstantDataStub(strRes, stubInfo, size, lastModified))
                .map(MountInput.StubResult::stubbed)
                .orElseGet(() -> MountInput.StubResult.no(getStubAttributeName()));
    }

    private Optional<InstantDataStubInfo> findAndReadStubStream(SafeFileHandle fileHandle) throws IOException {
        return findAndReadStubStream(() -> new BackupReadContextImpl(diskApi, fileHandle, false, strRes));
    }

    Optional<InstantDataStubInfo> findAndReadStubStream(Supplier<BackupReadContext> contextSupplier) throws IOException {
        // The context is closed by try-with-resources even on an early return. Streams that do not
        // match are skipped so the next one starts at its header, the first match is returned, and
        // a null from nextStream ends the search.
        try (BackupReadContext readContext = contextSupplier.get()) {
            BackupOperatorStream stream;
            while ((stream = readContext.nextStream()) != null) {
                Optional<InstantDataStubInfo> stubInfo = readStubInfo(stream);
                if (stubInfo.isPresent()) {
                    return stubInfo;
                }
                stream.skip();
            }
        }
        return Optional.empty();
    }

    private SafeFileHandle openFile(String physicalPath, ShareMode sharemode, WriteMode writeMode, BufferMode bufferMode) throws IOException {
        // OPEN_EXISTING makes a missing path fail rather than create a file. The enums supply only
        // the parts that vary: desired access, share mode and the buffering flag.
        return diskApi.createFile(physicalPath,
                0x100080 // synchronize, read attributes
                        | writeMode.getDesiredAccess(),
                sharemode.getMode(),
                Win32Constants.OPEN_EXISTING,
                0x2300000 // backup semantics, open reparse point, open no recall
                        | bufferMode.getFlag());
    }

    /**
     * ALL lets other handles share the file while it is read. NONE gives exclusive access, used
     * while stubbing or clearing read-only.
     */
    private enum ShareMode {
        ALL(FILE_SHARE_ALL),
        NONE(0);

        private final int mode;

        ShareMode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * NONE only reads, ATTRIBUTES can change attributes, and DATA is used by stub() to write the
     * reparse point and the data.
     */
    private enum WriteMode {
        NONE(0),
        ATTRIBUTES(Win32Constants.FILE_WRITE_ATTRIBUTES),
        DATA(258);
        private final int desiredAccess;

        WriteMode(int desiredAccess) {
            this.desiredAccess = desiredAccess;
        }

        public int getDesiredAccess() {
            return desiredAccess;
        }
    }

    /**
     * UNBUFFERED is used for the attribute-only and rehydration checks. Stubbing and getStub's
     * stream reads use BUFFERED.
     */
    private enum BufferMode {
        BUFFERED(0),
        UNBUFFERED(Win32Constants.FILE_FLAG_NO_BUFFERING);
        private final int flag;

        BufferMode(int flag) {
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }
    }

}
