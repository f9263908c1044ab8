/*
 * Exposes a writer's examined metadata by calling VssExamineWriterMetadata and passing each
 * HRESULT to VssFunctions.check before reading the out value. Only the identity is cached; counts
 * and the other values are queried from the native object on every call. The indexed getters
 * return new wrappers for components and file descriptors, each holding its own native handle for
 * the caller to close, and closing this object releases the metadata.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssWriterMetadataRestoreMethod;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around {@link VssExamineWriterMetadata} that turns failed results into exceptions and
 * wraps the sub-objects; close releases the native metadata.
 */
class Win32VssWriterMetadata implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssWriterMetadata.class);

    private final StringResource strRes;
    private final Win32Services win32;
    private VssExamineWriterMetadata metadata;
    /**
     * Filled by getIdentity on first use and reused by getName, getClassId and getInstanceId, so
     * the three getters make one native call between them.
     */
    private VssWriterIdentity identity;

    Win32VssWriterMetadata(StringResource strRes, Win32Services win32, VssExamineWriterMetadata metadata) {
        this.strRes = strRes;
        this.win32 = win32;
        this.metadata = metadata;
    }

    private VssWriterIdentity getIdentity() {
        if (identity == null) {
            AtomicReference<VssWriterIdentity> out = new AtomicReference<>();
            VssFunctions.check(strRes, "ivssexaminewritermetadata.getidentity", metadata.getIdentity(out));
            identity = out.get();
        }
        return identity;
    }

    public String getName() {
        return getIdentity().getName();
    }

    public UUID getClassId() {
        return getIdentity().getClassId();
    }

    public UUID getInstanceId() {
        return getIdentity().getInstanceId();
    }

    public int getBackupSchema() {
        AtomicInteger out = new AtomicInteger();
        VssFunctions.check(strRes, "ivssexaminewritermetadata.getbackupschema", metadata.getBackupSchema(out));
        return out.get();
    }

    /**
     * One native call returns all three counts, packed as {includes, excludes, components};
     * getComponentCount reads index 2 and getExcludeFileCount index 1, and no getter here uses the
     * include count at index 0.
     */
    private int[] getFileCounts() {
        AtomicInteger includes = new AtomicInteger();
        AtomicInteger excludes = new AtomicInteger();
        AtomicInteger components = new AtomicInteger();
        VssFunctions.check(strRes, "ivssexaminewritermetadata.getfilecounts", metadata.getFileCounts(includes, excludes, components));
        return new int[] {includes.get(), excludes.get(), components.get()};
    }

    /**
     * Each call repeats the native GetFileCounts, so a caller looping over components can read the
     * count once.
     */
    public int getComponentCount() {
        return getFileCounts()[2];
    }

    public int getExcludeFileCount() {
        return getFileCounts()[1];
    }

    /**
     * The returned wrapper owns the native component handle out.get() and releases it on its own
     * close.
     */
    public Win32VssWriterMetadataComponent getComponent(int index) {
        AtomicLong out = new AtomicLong();
        VssFunctions.check(strRes, "ivssexaminewritermetadata.getcomponent", metadata.getComponent(index, out));
        return new Win32VssWriterMetadataComponent(strRes, win32, out.get());
    }

    public Win32VssWriterMetadataFileDescriptor getExcludeFile(int index) {
        AtomicLong out = new AtomicLong();
        VssFunctions.check(strRes, "ivssexaminewritermetadata.getexcludefile", metadata.getExcludeFile(index, out));
        return new Win32VssWriterMetadataFileDescriptor(strRes, win32, out.get());
    }

    public Win32VssWriterMetadataFileDescriptor getAlternateLocationMapping(int index) {
        AtomicLong out = new AtomicLong();
        VssFunctions.check(strRes, "ivssexaminewritermetadata.getalternatelocationmapping", metadata.getAlternateLocationMapping(index, out));
        return new Win32VssWriterMetadataFileDescriptor(strRes, win32, out.get());
    }

    /**
     * Empty when the native call leaves no restore method in out.
     */
    public Optional<VssWriterMetadataRestoreMethod> getRestoreMethod() {
        AtomicReference<VssWriterMetadataRestoreMethod> out = new AtomicReference<>();
        VssFunctions.check(strRes, "ivssexaminewritermetadata.getrestoremethod", metadata.getRestoreMethod(out));
        return Optional.ofNullable(out.get());
    }

    public String saveAsXML() {
        AtomicReference<String> out = new AtomicReference<>();
        VssFunctions.check(strRes, "ivssexaminewritermetadata.saveasxml", metadata.saveAsXML(out));
        return out.get();
    }

    @Override
    public void close() {
        if (metadata != null) {
            try {
                int count = metadata.release();
                LOGGER.debug("COM handle released, remaining references {} should be zero.", count);
            } finally {
                // Cleared in finally so that a throwing release still leaves the wrapper closed
                // and a second close does nothing.
                metadata = null;
            }
        }
    }
}
