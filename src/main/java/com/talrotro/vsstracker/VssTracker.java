package com.talrotro.vsstracker;

import com.jalvelio.common.NativeUtils;
import com.google.common.base.Preconditions;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.lang.ref.Cleaner;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads file changes between two VSS snapshots
 *
 * For more details on the block size, see {@link #create(String, String, String, int, Flag...)}
 */
public class VssTracker implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(VssTracker.class);
    private static final Cleaner CLEANER = Cleaner.create();
    private static final Throwable libraryLoadException;
    private static final vsstracker VSS_TRACKER;

    /**
     * These flag bits are passed to Init as one int.
     */
    private static final int kUseExtendedIndexBehavior = 1;
    private static final int kUseExtendedErrors = 1 << 29;
    private static final int kDebugLogging = 1 << 30;
    private static final int kTraceLogging = 1 << 31;

    /**
     * These are the return codes of the native calls. Negative values are errors and positive
     * values are warnings.
     */
    private static final int kErrOk = 0;
    private static final int kWrnBufferIsNull = 1;
    private static final int kWrnEof = 2;
    private static final int kErrBufferTooSmall = -1;
    private static final int kErrInvalidParameters = -2;
    private static final int kFileNotFound = -3;
    private static final int kErrEvalRestriction = -1000;

    private final NativeState state;
    private final Cleaner.Cleanable cleanable;
    private final String volume;
    private final String fromSnapshot;
    private final String toSnapshot;
    private final int blockSize;

    static {
        Throwable err = null;
        vsstracker lib = null;
        try {
            NativeUtils.loadWindowsLibrary("vsstracker");
            lib = Native.load(vsstracker.class);
        } catch (Throwable ex) {
            err = ex;
        }

        libraryLoadException = err;
        VSS_TRACKER = lib;
    }

    public enum Flag {
        DEBUG_LOGGING,
        TRACE_LOGGING,
        USE_EXTENDED_ERRORS,
        USE_EXTENDED_INDEX_BEHAVIOR,
    }

    private VssTracker(Pointer handle, String volume, String fromSnapshot, String toSnapshot, int blockSize) {
        this.state = new NativeState(handle, volume);
        this.cleanable = CLEANER.register(this, this.state);

        this.volume = volume;
        this.fromSnapshot = fromSnapshot;
        this.toSnapshot = toSnapshot;
        this.blockSize = blockSize;
    }

    /**
     * Encapsulates the native state that the Cleaner uses to clean up any resources left in the native library
     */
    private static final class NativeState implements Runnable {
        private final String volume;

        private Pointer handle;
        private int activeCalls;
        private boolean closeRequested;
        private boolean closedExplicitly;

        private NativeState(Pointer handle, String volume) {
            this.handle = handle;
            this.volume = volume;
        }

        /**
         * Every successful acquire must be paired with releaseAfterCall in a finally block, or
         * activeCalls never returns to zero and a pending close never frees the handle.
         */
        synchronized Pointer acquireForCall() throws VssTrackerClosedException {
            if (closeRequested || null == handle) {
                throw new VssTrackerClosedException();
            }

            ++activeCalls;
            return handle;
        }

        synchronized void releaseAfterCall() {
            --activeCalls;
            if (closeRequested && 0 == activeCalls) {
                free();
            }
        }

        /**
         * Runs either from close() via cleanable.clean() or from the Cleaner once the tracker is
         * unreachable; the Cleanable invokes it at most once. The warning is logged only on the
         * second path, because close() sets closedExplicitly first.
         */
        @Override
        public synchronized void run() {
            if (null != handle && !closedExplicitly) {
                LOGGER.warn("VssTracker for volume {} was not closed; freeing leaked native handle", volume);
            }

            // Setting this first makes acquireForCall reject new calls. If calls are still in
            // flight, the last releaseAfterCall frees the handle instead, so FreeHandle never runs
            // under an active native call.
            closeRequested = true;

            if (0 == activeCalls) {
                free();
            }
        }

        private void free() {
            if (null != handle) {
                VSS_TRACKER.FreeHandle(handle);
                handle = null;
            }
        }
    }

    private interface vsstracker extends Library {
        int Init(PointerByReference result, String volume, String fromSnapshot, String toSnapshot, long blockSize, int useExtendedBehavior);

        int GetDiffBitmap(Pointer handle, byte[] map, LongBuffer mapSize);

        int GetBlock(Pointer handle, byte[] block, LongBuffer blockIndex, LongBuffer blockSize, boolean windowsFormatting);

        int GetFileChangesMap(Pointer handle, String filename, byte[] map, LongBuffer mapSize);

        int ExcludeFiles(Pointer handle, PointerByReference result, String[] filter);

        int ExtendedErrorsAvailable();

        int LoggingAvailable();

        int GetNextError(IntBuffer errorType, byte[] errorDescription, long descriptionBufferMaxSize);

        void FreeHandle(Pointer handle);
    }

    /**
     * @return {@code true} if the native library could be successfully loaded, otherwise {@code false}
     */
    public static boolean isAvailable() {
        return null == libraryLoadException;
    }

    /**
     * Create a new {@code VssTracker} instance. Instances control native resources and must be closed.
     *
     * @param volume the volume to find changes between
     * @param from an older snapshot
     * @param to a newer snapshot
     * @param blockSize the number of bytes each block represents in the buffers returned by the {@code getXXX} methods. Must be either 4K, 8K,
     * 16K, 32K, 64K or 128K.
     * @param flags optional flags
     * @return a new {@link VssTracker} instance
     * @throws VssTrackerException if an error occurs
     * @throws VssTrackerLibraryException if the native library could not be loaded
     */
    public static VssTracker create(
        String volume,
        String from,
        String to,
        int blockSize,
        Flag... flags) throws VssTrackerException {

        Preconditions.checkNotNull(volume, "volume");
        Preconditions.checkArgument(!volume.isEmpty(), "volume");
        Preconditions.checkNotNull(from, "from");
        Preconditions.checkArgument(!from.isEmpty(), "from");
        Preconditions.checkNotNull(to, "to");
        Preconditions.checkArgument(!to.isEmpty(), "to");
        Preconditions.checkArgument(isValidBlockSize(blockSize), "blockSize must be 4K, 8K, 16K, 32K, 64K or 128K");

        checkLibraryLoaded();

        PointerByReference handle = new PointerByReference();
        // The snapshot names are lowercased for the library, but the original casing is kept for
        // toString().
        throwIfError(VSS_TRACKER.Init(handle, volume, from.toLowerCase(), to.toLowerCase(), blockSize, computeFlags(flags)));
        return new VssTracker(handle.getValue(), volume, from, to, blockSize);
    }

    /**
     * Find changes in a file. This is equivalent to calling {@link #getFileChanges(Path, long)} with a file size of -1,
     * in which case the size of the native buffer is queried from the library.
     *
     * @param file the file in the current snapshot to check for changes. Must be a relative path.
     * @return a {@link BitSet} where the first block of the file starts at index 0 and each bit in the {@code BitSet} indicates
     * whether the corresponding block in the file has changed between the two snapshots. Beware that there is no way to tell
     * how many blocks are involved, other than relying on the file size be integer multiple of the block size. Use the
     * {@code getXXX(Path,long)} method if the file size is known as it will restrict the size of the result.
     * @throws VssTrackerException if an error occurs
     * @throws VssTrackerClosedException if {@link #close()} has been called already
     * @throws VssTrackerLibraryFailedException if the native library call failed for an unknown reason
     */
    public BitSet getFileChanges(Path file) throws VssTrackerException {
        return getFileChanges(file, -1L);
    }

    /**
     * Find changes in a file. If the file size is given, the buffer size is computed from it instead of being queried
     * from the native library; otherwise {@link #getFileChanges(Path)} is equivalent.
     *
     * @param file the file in the current snapshot to check for changes. Must be a relative path.
     * @param fileSize the size of the file in bytes or -1 to avoid restricting the size of the result
     * @return a {@link BitSet} where the first block of the file starts at index 0 and each bit in the {@code BitSet} indicates
     * whether the corresponding block in the file has changed between the two snapshots. Beware that if {@code fileSize}
     * is -1, there is no way to tell how many blocks are involved, other than relying on the file size be integer multiple of the block size.
     * @throws VssTrackerException if an error occurs
     * @throws VssTrackerClosedException if {@link #close()} has been called already
     * @throws VssTrackerLibraryFailedException if the native library call failed for an unknown reason
     */
    public BitSet getFileChanges(Path file, long fileSize) throws VssTrackerException {
        Preconditions.checkNotNull(file, "file");
        Preconditions.checkArgument(!file.isAbsolute(), "file path must be relative");

        String filename = convertFilename(file);

        Pointer handle = state.acquireForCall();
        try {
            // A nonnegative fileSize avoids a native round trip. With -1 the library reports the
            // size through a call with a null buffer.
            long bufferSize = fileSize >= 0 ? computeBufferSize(fileSize) : queryBufferSize(handle, filename);
            if (bufferSize > Integer.MAX_VALUE) {
                // The buffer is a byte array, so its size is limited to Integer.MAX_VALUE
                throw new VssTrackerException("File too large");
            }

            byte[] buffer = new byte[(int) bufferSize];
            LongBuffer size = LongBuffer.wrap(new long[] { bufferSize });

            // An Error raised during the native call is wrapped so callers see a checked
            // VssTrackerException subtype.
            try {
                throwIfError(VSS_TRACKER.GetFileChangesMap(handle, filename, buffer, size));
            }
            catch (Error ex) {
                throw new VssTrackerLibraryFailedException(ex);
            }

            // BitSet.valueOf is little-endian, so bit 0 of byte 0 is block 0 of the file. Trailing
            // zero bytes do not change the BitSet.
            return BitSet.valueOf(buffer);
        } finally {
            state.releaseAfterCall();
        }
    }

    @Override
    public void close() {
        // Set under the state lock so that run(), which is synchronized on the same object, sees
        // it and skips the leak warning.
        synchronized (state) {
            state.closedExplicitly = true;
        }

        cleanable.clean();
    }

    @Override
    public String toString() {
        return "VssTracker{" +
            "volume='" + volume + '\'' +
            ", from='" + fromSnapshot + '\'' +
            ", to='" + toSnapshot + '\'' +
            ", blockSize=" + blockSize +
            '}';
    }

    /**
     * Lowercases the path, turns backslashes into forward slashes and adds a leading slash. For
     * example, "Dir\File.TXT" becomes "/dir/file.txt".
     */
    private static String convertFilename(Path file) {
        String filename = file.toString().toLowerCase().replaceAll("\\\\", "/");
        if (!filename.startsWith("/")) {
            filename = "/" + filename;
        }

        return filename;
    }

    private long queryBufferSize(Pointer handle, String filename) throws VssTrackerException {
        LongBuffer size = LongBuffer.allocate(1);
        // A null buffer asks only for the required size. The expected answer is kWrnBufferIsNull
        // with the size written to index 0, so any other code, kErrOk included, is treated as
        // failure.
        int ret = VSS_TRACKER.GetFileChangesMap(handle, filename, null, size);
        if (ret != kWrnBufferIsNull) {
            throw new VssTrackerException("Could not determine file size in snapshot: " + getErrorMessage(ret), getExtendedErrors());
        }

        return size.get(0);
    }

    /**
     * Rounds up twice, once to whole blocks and once to whole bytes. For example, 100000 bytes at
     * 4096-byte blocks gives 25 blocks, which need 4 bytes. A fileSize of 0 gives 0 bytes.
     */
    private long computeBufferSize(long fileSize) {
        long blocks = fileSize / blockSize;
        if (fileSize % blockSize != 0) {
            ++blocks;
        }

        // Each block consumes one bit
        long bytes = blocks / 8;
        if (blocks % 8 != 0) {
            ++bytes;
        }

        return bytes;
    }

    /**
     * Flags are OR-ed together, so duplicates are harmless and no flags yields 0. kTraceLogging is
     * the sign bit, so the value may be negative.
     */
    private static int computeFlags(Flag[] flags) {
        int value = 0;
        for (Flag flag : flags) {
            switch (flag) {
            case DEBUG_LOGGING:
                value |= kDebugLogging;
                break;
            case TRACE_LOGGING:
                value |= kTraceLogging;
                break;
            case USE_EXTENDED_ERRORS:
                value |= kUseExtendedErrors;
                break;
            case USE_EXTENDED_INDEX_BEHAVIOR:
                value |= kUseExtendedIndexBehavior;
                break;
            default:
                throw new AssertionError("Unimplemented flag " + flag);
            }
        }

        return value;
    }

    private static boolean isValidBlockSize(int blockSize) {
        return blockSize == 4 * 1024
            || blockSize == 8 * 1024
            || blockSize == 16 * 1024
            || blockSize == 32 * 1024
            || blockSize == 64 * 1024
            || blockSize == 128 * 1024;
    }

    private static void checkLibraryLoaded() throws VssTrackerLibraryException {
        if (null != libraryLoadException) {
            throw new VssTrackerLibraryException(libraryLoadException);
        }
    }

    private static String getErrorMessage(int ret) {
        switch (ret) {
        case kErrOk:
            return "OK";
        case kWrnBufferIsNull:
            return "Warning: Buffer is null";
        case kWrnEof:
            return "Warning: EOF";
        case kErrBufferTooSmall:
            return "Buffer too small";
        case kErrInvalidParameters:
            return "Invalid parameters";
        case kFileNotFound:
            return "File not found";
        case kErrEvalRestriction:
            return "Evaluation restriction";
        default:
            return "Unknown error (" + ret + ")";
        }
    }

    /**
     * Any code other than kErrOk throws, including the positive warning codes.
     */
    private static void throwIfError(int ret) throws VssTrackerException {
        switch (ret) {
        case kErrOk:
            break;
        case kErrInvalidParameters:
            throw new VssTrackerInvalidParameterException(getErrorMessage(ret), getExtendedErrors());
        case kFileNotFound:
            throw new VssTrackerFileNotFoundException(getErrorMessage(ret), getExtendedErrors());
        default:
            throw new VssTrackerException(getErrorMessage(ret), getExtendedErrors());
        }
    }

    /**
     * Drains the native error queue until GetNextError returns 0, so each error is reported only
     * once.
     */
    private static List<VssTrackerException.ExtendedError> getExtendedErrors() {
        if (VSS_TRACKER.ExtendedErrorsAvailable() == 0) {
            return Collections.emptyList();
        }

        List<VssTrackerException.ExtendedError> errors = new ArrayList<>();
        IntBuffer errorType = IntBuffer.allocate(1);
        byte[] buffer = new byte[16 * 1024];

        while (0 != VSS_TRACKER.GetNextError(errorType, buffer, buffer.length)) {
            // String.trim strips the trailing NUL padding along with whitespace.
            String description = new String(buffer, StandardCharsets.UTF_8).trim();
            errors.add(new VssTrackerException.ExtendedError(getErrorType(errorType.get(0)), description));
            // The buffer is cleared so a shorter message does not keep the tail of the previous
            // one.
            Arrays.fill(buffer, (byte) 0);
        }

        return errors;
    }

    private static String getErrorType(int errorType) {
        switch (errorType) {
        case 1:
            return "IO";
        case 2:
            return "Param";
        case 3:
            return "NtfsParseFailed";
        case 10:
            return "NtfsErrorsEnd";
        case 11:
            return "SnapshotQueueFailed";
        case 12:
            return "GimletParseFailed";
        case 13:
            return "GimletStartSnapshotNotFound";
        case 14:
            return "GimletEndSnapshotNotFound";
        default:
            // Unknown codes are reported with their number rather than rejected.
            return String.format("Unknown(%d)", errorType);
        }
    }
}
