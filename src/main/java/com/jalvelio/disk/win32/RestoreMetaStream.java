package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.TreePath;
import com.jalvelio.errors.win32.Win32Errors;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Represents a metadata component defined by an {@code extra} component that can be restored
 * to a file handle.
 */
interface RestoreMetaStream {

    /**
     * Returns the access required to restore this stream.
     *
     * @return the access required
     */
    int getDesiredAccess();

    /**
     * restore the stream to the given managed handle.
     *
     * @param managedHandle managed handle
     * @throws IOException if an I/O error occurs
     */

    void restore(SafeFileHandle managedHandle) throws IOException;

    /**
     * Returns a new Builder.
     *
     * @param strRes resource string lookup
     * @param diskApi disk api
     * @param processSecurity {@code true} to process security
     * @return a new builder
     */

    static Builder builder(StringResource strRes, Win32DiskApi diskApi,
                           boolean processSecurity) {
        // Every builder gets its own StreamFactory. All include flags start false, so build()
        // returns an empty list until includeExtra, includeBasic or deleteAccess is turned on.
        return new Builder(new StreamFactory(strRes, diskApi, processSecurity));
    }

    /**
     * Returns a new Builder that has special behaviour for the root directory on a restore to
     * a FAT32 volume.
     *
     * @param strRes resource string lookup
     * @param diskApi disk api
     * @param processSecurity {@code true} to process security
     * @return a new builder
     */
    static Builder fat32RootNodeBuilder(StringResource strRes, Win32DiskApi diskApi,
                                        boolean processSecurity) {
        return new Builder(new StreamFactory(strRes, diskApi, processSecurity)
        ) {
            // Basic file info is always switched off here, whatever the caller set. The root node
            // therefore gets no basic info stream, neither from the extra map nor from the default
            // supplier.
            @Override List<RestoreMetaStream> build() {
                includeBasic(false);
                return super.build();
            }
        };
    }

    /**
     * Ignores outputPath; every node gets the plain builder.
     */
    static BuilderFactory defaultBuilderFactory() {
        return new BuilderFactory() {
            @Override public Builder builderForNode(TreePath outputPath, StringResource strRes,
                                                    Win32DiskApi diskApi, boolean processSecurity) {
                return RestoreMetaStream.builder(strRes, diskApi, processSecurity);
            }
        };
    }

    /**
     * Only the root path gets the FAT32 root builder; every other node gets the plain one.
     */
    static BuilderFactory fat32BuilderFactory() {
        return new BuilderFactory() {

            @Override public Builder builderForNode(TreePath outputPath, StringResource strRes,
                                                    Win32DiskApi diskApi, boolean processSecurity) {
                if (isRoot(outputPath)) {
                    return RestoreMetaStream.fat32RootNodeBuilder(strRes,
                            diskApi,
                            processSecurity
                    );
                } else {
                    return RestoreMetaStream.builder(strRes, diskApi, processSecurity);
                }
            }

            // A path with zero elements is treated as the root.
            boolean isRoot(TreePath path) {
                return path.getElementCount() == 0;
            }
        };
    }

    /**
     * Creates builders for output nodes.
     */

    interface BuilderFactory {

        /**
         * Returns a new builder for the given {@code outputPath}.
         *
         * @param outputPath the output path
         * @param strRes resource lookup
         * @param diskApi disk api
         * @param processSecurity security enabled
         * @return a new builder
         */
        Builder builderForNode(TreePath outputPath, StringResource strRes, Win32DiskApi diskApi,
                               boolean processSecurity);
    }

    /**
     * Builder to build instances of {@link RestoreMetaStream}
     */

    class Builder {

        private final StreamFactory streamFactory;

        /**
         * Must be set before build(), which throws IllegalStateException otherwise.
         */
        private ExtraMap extraMap;

        private boolean includeExtra = false;
        private boolean includeBasic = false;
        private boolean deleteAccessRequired = false;
        /**
         * Stays null until defaultItemBasicFileInfo or defaultNodeBasicFileInfo is called. If both
         * are called, the last call wins.
         */
        private Supplier<StreamFactory.RestoreBasicFileInfoMetaStream> defaultBasicFileInfoMetaStreamSupplier =
                null;

        Builder(StreamFactory streamFactory) {
            this.streamFactory = streamFactory;
        }

        /**
         * specifies the extra map from which to create streams.
         *
         * @param extraMap the extra map
         * @return this builder
         */
        Builder extraMap(ExtraMap extraMap) {
            this.extraMap = extraMap;
            return this;
        }

        /**
         * specifies basic file info should be included.
         *
         * @param includeBasic {@code true} to include basic file info, {@code false} otherwise
         * @return this builder
         */

        Builder includeBasic(boolean includeBasic) {
            this.includeBasic = includeBasic;
            return this;
        }

        /**
         * specifies if extra attributes should be included.
         *
         * @param includeExtra {@code true} to include extra attributes, {@code false} otherwise
         * @return this builder
         */
        Builder includeExtra(boolean includeExtra) {
            this.includeExtra = includeExtra;
            return this;
        }

        /**
         * specifies if delete access should be included.
         *
         * @param deleteAccessRequired {@code true} if requiring delete access
         * @return this builder
         */
        Builder deleteAccess(boolean deleteAccessRequired) {
            this.deleteAccessRequired = deleteAccessRequired;
            return this;
        }

        /**
         * Use a basic file info metadata that has the given {@code lastModified} as default
         * when extra does not contain basic file info.
         *
         * @param lastModified the last modified time
         * @return this builder
         */
        Builder defaultItemBasicFileInfo(long lastModified) {
            // Captures lastModified and builds fresh ExtraData each time the supplier is called.
            defaultBasicFileInfoMetaStreamSupplier =
                    () -> streamFactory.basicFileInfo(DefaultBasicInfoFunction.FILE.create(
                            lastModified));
            return this;
        }

        /**
         * Directory counterpart of defaultItemBasicFileInfo; only the attribute value written
         * differs.
         */
        Builder defaultNodeBasicFileInfo(long lastModified) {
            defaultBasicFileInfoMetaStreamSupplier =
                    () -> streamFactory.basicFileInfo(DefaultBasicInfoFunction.DIRECTORY.create(
                            lastModified));
            return this;
        }

        /**
         * Builds the list of streams from the given parameters.
         *
         * @return list of streams
         */

        List<RestoreMetaStream> build() {
            Preconditions.checkState(extraMap != null, "extraMap required");
            // A default supplier is required whenever includeBasic is set, even if the extra map
            // turns out to hold basic info.
            Preconditions.checkState(!includeBasic || defaultBasicFileInfoMetaStreamSupplier != null,
                    "default basic info meta stream supplier");

            ImmutableList.Builder<RestoreMetaStream> builder = ImmutableList.builder();
            // Output order is fixed: extra streams in factory map order, then basic info, then the
            // delete access marker.
            if (includeExtra) {
                for (Map.Entry<String, StreamFactory.MetaStreamFactory> entry
                        : streamFactory.extraMetaFactories().entrySet()) {
                    ExtraData data = extraMap.get(entry.getKey());
                    // Keys missing from the extra map are skipped with no error.
                    if (data != null) {
                        StreamFactory.MetaStreamFactory factory = entry.getValue();
                        builder.add(factory.create(data));
                    }
                }
            }
            if (includeBasic) {
                // The default stream is added only when no basic info key is found in the extra
                // map.
                boolean defaultNeeded = true;
                for (Map.Entry<String, StreamFactory.MetaStreamFactory> entry :
                        streamFactory.basicMetaFactories().entrySet()) {
                    ExtraData data = extraMap.get(entry.getKey());
                    if (data != null) {
                        StreamFactory.MetaStreamFactory factory = entry.getValue();
                        builder.add(factory.create(data));
                        defaultNeeded = false;
                    }
                }
                if (defaultNeeded) {
                    builder.add(defaultBasicFileInfoMetaStreamSupplier.get());
                }
            }
            if (deleteAccessRequired) {
                // Adds no data; it only adds DELETE to the access needed to open the handle.
                builder.add(new StreamFactory.DeleteAccessRequiredStream());
            }
            return builder.build();
        }

        /**
         * Builds basic file info content from a last modified time alone, with a fixed attribute
         * value for files or directories.
         */
        private enum DefaultBasicInfoFunction {
            FILE(0x80),
            DIRECTORY(0x10);

            private final int attributes;

            DefaultBasicInfoFunction(int attributes) {
                this.attributes = attributes;
            }

            ExtraData create(long lastModified) {
                // 40 bytes is four 8-byte times (32), a 4-byte attribute field (36) and 4 trailing
                // bytes that stay zero.
                byte[] bytes = new byte[40];
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                // Windows reads this structure in little-endian order.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Under the Win32 FileBasicInfo rules, a zero time leaves that time on the file
                // unchanged.
                buffer.putLong(0); // CreationTime
                buffer.putLong(0); // LastAccessTime
                // Converts Java epoch milliseconds to a Windows FILETIME value.
                buffer.putLong(Win32FileUtils.javaTimeToWindowsFileTime(lastModified)); // LastWriteTime
                buffer.putLong(0); // ChangeTime
                buffer.putInt(attributes); // FileAttributes
                return ExtraData.of(bytes);
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    class StreamFactory {

        private final StringResource strRes;
        private final Win32DiskApi diskApi;
        private final boolean processSecurity;

        private StreamFactory(StringResource strRes, Win32DiskApi diskApi,
                              boolean processSecurity) {
            this.strRes = strRes;
            this.diskApi = diskApi;
            this.processSecurity = processSecurity;
        }


        @FunctionalInterface
        interface MetaStreamFactory {

            /**
             * Creates a new instance of {@link RestoreMetaStream} for the given {@link ExtraData}
             * parameter.
             *
             * @param data the data
             * @return the stream
             */

            RestoreMetaStream create(ExtraData data);
        }

        /**
         * Returns an immutable map of {@link MetaStreamFactory} that create basic metadata
         * streams.
         *
         * @return basic metadata factories
         */

        ImmutableMap<String, MetaStreamFactory> basicMetaFactories() {
            // Keys must match the keys used in the extra map, or the data is never found.
            return ImmutableMap.<String, MetaStreamFactory>builder()
                    .put("WIN32_FILE_BASIC_INFO", RestoreBasicFileInfoMetaStream::new)
                    .build();
        }


        /**
         * Returns an immutable map of {@link MetaStreamFactory} that create extra metadata
         * streams.
         *
         * @return extra metadata factories
         */

        ImmutableMap<String, MetaStreamFactory> extraMetaFactories() {
            // Insertion order sets the restore order: security, reparse, EA, then object ID.
            return ImmutableMap.<String, MetaStreamFactory>builder()
                    .put("WIN32_SECURITY_DESCRIPTOR", RestoreSecurityDescriptorMetaStream::new)
                    .put("WIN32_REPARSE_POINT", RestoreReparsePointMetaStream::new)
                    .put("WIN32_EA_DATA", RestoreExtendedAttributesMetaStream::new)
                    .put("WIN32_OBJECT_ID", RestoreObjectIdMetaStream::new)
                    .build();
        }

        RestoreBasicFileInfoMetaStream basicFileInfo(ExtraData data) {
            return new RestoreBasicFileInfoMetaStream(data);
        }

        /**
         * Restores the times and attributes of the managed file handle
         * from basic file information metadata.
         */

        private class RestoreBasicFileInfoMetaStream implements RestoreMetaStream {

            private final ExtraData data;

            RestoreBasicFileInfoMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override public int getDesiredAccess() {
                return Win32Constants.FILE_WRITE_ATTRIBUTES;
            }

            @Override public void restore(SafeFileHandle handle)
                    throws IOException {
                // The stored bytes are passed through as-is, so they must already be in
                // FileBasicInfo layout.
                byte[] content = data.getData();
                int error = diskApi.setFileInformationByHandle(handle.getHandle(),
                        0, // FileBasicInfo
                        content
                );
                // A non-zero result is a Win32 error code and is turned into an IOException.
                if (error != 0) {
                    throw Win32Errors.interpretIoError(strRes,
                            strRes.getString("setting.basic.file.information.failed"),
                            handle.getFileName(),
                            error
                    );
                }
            }
        }

        /**
         * Only opens the file with DELETE access and does nothing else.
         */

        private static class DeleteAccessRequiredStream implements RestoreMetaStream {

            @Override public int getDesiredAccess() {
                return Win32Constants.DELETE;
            }

            /**
             * Intentionally empty; the stream exists only for its desired access.
             */
            @Override public void restore(SafeFileHandle managedHandle) throws IOException {
            }
        }

        /**
         * Restores the security descriptor to the file handle provided via the
         * {@code managedHandle} parameter to {@link RestoreMetaStream#restore(SafeFileHandle)}.
         */

        private class RestoreSecurityDescriptorMetaStream implements RestoreMetaStream {

            private final ExtraData data;

            RestoreSecurityDescriptorMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override public int getDesiredAccess() {
                // 786432 is 0xC0000, that is WRITE_DAC (0x40000) plus WRITE_OWNER (0x80000).
                int desiredAccess = 786432; // WRITE_DAC | WRITE_OWNER
                if (processSecurity) {
                    // Access to the system ACL is requested only when security processing is
                    // enabled.
                    desiredAccess |= Win32Constants.ACCESS_SYSTEM_SECURITY;
                }
                return desiredAccess;
            }

            @Override public void restore(SafeFileHandle managedHandle)
                    throws IOException {
                byte[] content = data.getData();
                // The header carries the content length, so it must describe exactly the bytes
                // written after it.
                Win32StreamId id = new Win32StreamId(
                        Win32StreamId.BACKUP_SECURITY_DATA,
                        2, // STREAM_CONTAINS_SECURITY
                        content.length,
                        new byte[0],
                        0
                );
                byte[] header = id.toBytes();
                try (BackupWriteContext backupWriteContext = new BackupWriteContext(diskApi,
                        managedHandle,
                        true,
                        strRes)) {
                    // The stream header must be written before its data in the same context.
                    backupWriteContext.write(header, 0, header.length);
                    backupWriteContext.write(content, 0, content.length);
                }
            }
        }

        /**
         * Restores the reparse point data to the file handle provided via the
         * {@code managedHandle} parameter to {@link RestoreMetaStream#restore(SafeFileHandle)}.
         */

        private class RestoreReparsePointMetaStream implements RestoreMetaStream {

            private final ExtraData data;

            RestoreReparsePointMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override public int getDesiredAccess() {
                return Win32Constants.FILE_WRITE_ATTRIBUTES;
            }

            @Override public void restore(SafeFileHandle managedHandle)
                    throws IOException {
                byte[] content = data.getData();
                ReparseData reparseData = new ReparseData(content);
                // Returns before any write, so a mount point leaves the handle untouched.
                if (ReparseDataHelper.isMountPoint(reparseData)) {
                    // Mount points are not recreated.
                    return;
                }
                Win32StreamId id = new Win32StreamId(
                        Win32StreamId.BACKUP_REPARSE_DATA,
                        0, // No stream attribute set for reparse data.
                        content.length,
                        new byte[0],
                        0
                );
                byte[] header = id.toBytes();
                try (BackupWriteContext backupWriteContext = new BackupWriteContext(diskApi,
                        managedHandle,
                        false,
                        strRes)) {
                    backupWriteContext.write(header, 0, header.length);
                    backupWriteContext.write(content, 0, content.length);
                }
            }
        }

        /**
         * Restores the extended attribute data to the file handle provided via the
         * {@code managedHandle} parameter to {@link RestoreMetaStream#restore(SafeFileHandle)}.
         */

        private class RestoreExtendedAttributesMetaStream implements RestoreMetaStream {

            private final ExtraData data;

            RestoreExtendedAttributesMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override public int getDesiredAccess() {
                return Win32Constants.FILE_WRITE_EA;
            }

            @Override public void restore(SafeFileHandle managedHandle)
                    throws IOException {
                byte[] content = data.getData();
                Win32StreamId id = new Win32StreamId(
                        Win32StreamId.BACKUP_EA_DATA,
                        0, // No stream attribute set for EA.
                        content.length,
                        new byte[0],
                        0
                );
                byte[] header = id.toBytes();
                try (BackupWriteContext backupWriteContext = new BackupWriteContext(diskApi,
                        managedHandle,
                        true,
                        strRes)) {
                    backupWriteContext.write(header, 0, header.length);
                    backupWriteContext.write(content, 0, content.length);
                }
            }
        }

        /**
         * Restores the object ID data to the file handle provided via the
         * {@code managedHandle} parameter to {@link RestoreMetaStream#restore(SafeFileHandle)}.
         */

        private class RestoreObjectIdMetaStream implements RestoreMetaStream {

            private final ExtraData data;

            RestoreObjectIdMetaStream(ExtraData data) {
                this.data = data;
            }

            @Override public int getDesiredAccess() {
                return Win32Constants.FILE_WRITE_ATTRIBUTES;
            }

            @Override public void restore(SafeFileHandle managedHandle)
                    throws IOException {
                byte[] content = data.getData();
                Win32StreamId id = new Win32StreamId(
                        Win32StreamId.BACKUP_OBJECT_ID,
                        0, // No stream attribute set for object ID.
                        content.length,
                        new byte[0],
                        0
                );
                byte[] header = id.toBytes();
                try (BackupWriteContext backupWriteContext = new BackupWriteContext(diskApi,
                        managedHandle,
                        true,
                        strRes)) {
                    backupWriteContext.write(header, 0, header.length);
                    backupWriteContext.write(content, 0, content.length);
                }
            }
        }
    }

}
