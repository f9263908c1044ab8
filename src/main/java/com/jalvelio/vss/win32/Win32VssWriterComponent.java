/*
 * Reads the properties of one component of a writer's backup components through
 * VssWriterComponentExt, passing each HRESULT to VssFunctions.check and reading the out value only
 * after that check. Each getter makes its own atomic holder as the out slot, so the getters share
 * no state beyond the wrapped component. Empty or null strings come back as empty Optionals
 * through present. The object holds one native component reference; the caller closes it when
 * done, as Win32VssWriterComponentsImportService does with try-with-resources, and later calls to
 * close do nothing.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssComponentType;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Wrapper around {@link VssWriterComponentExt} that turns failed results into exceptions; close
 * releases the native IVssComponent, which the Ext class never frees.
 */
class Win32VssWriterComponent implements AutoCloseable {
    private final StringResource strRes;
    private final VssWriterComponentExt component;
    /**
     * Set by the first close so that Release is called at most once for this wrapper.
     */
    private boolean closed;

    Win32VssWriterComponent(StringResource strRes, VssWriterComponentExt component) {
        this.strRes = strRes;
        this.component = component;
    }

    /**
     * Maps both null and "" to Optional.empty(), so a component with no logical path gives empty
     * whichever way the native side reports it; any other string, whitespace included, is kept as
     * it is.
     */
    private static Optional<String> present(AtomicReference<String> value) {
        return Optional.ofNullable(Strings.emptyToNull(value.get()));
    }

    public VssComponentType getComponentType() {
        AtomicReference<VssComponentType> out = new AtomicReference<>();
        VssFunctions.check(strRes, "ivsscomponent.getcomponenttype", component.getComponentType(out));
        return out.get();
    }

    public Optional<String> getComponentName() {
        AtomicReference<String> out = new AtomicReference<>();
        VssFunctions.check(strRes, "ivsscomponent.getcomponentname", component.getComponentName(out));
        return present(out);
    }

    public Optional<String> getLogicalPath() {
        AtomicReference<String> out = new AtomicReference<>();
        VssFunctions.check(strRes, "ivsscomponent.getlogicalpath", component.getLogicalPath(out));
        return present(out);
    }

    /**
     * The Optional is always present: AtomicBoolean starts false, so the result is whatever the
     * native call wrote, or false if it wrote nothing.
     */
    public Optional<Boolean> getBackupSucceeded() {
        AtomicBoolean out = new AtomicBoolean();
        VssFunctions.check(strRes, "ivsscomponent.getbackupsucceeded", component.getBackupSucceeded(out));
        return Optional.of(out.get());
    }

    /**
     * Counts come back as plain ints; 0 is both the AtomicInteger default and a real count of
     * none.
     */
    public int getPartialFileCount() {
        AtomicInteger out = new AtomicInteger();
        VssFunctions.check(strRes, "ivsscomponent.getpartialfilecount", component.getPartialFileCount(out));
        return out.get();
    }

    public int getAlternateLocationMappingCount() {
        AtomicInteger out = new AtomicInteger();
        VssFunctions.check(strRes, "ivsscomponent.getalternatelocationmappingcount", component.getAlternateLocationMappingCount(out));
        return out.get();
    }

    public int getDirectedTargetCount() {
        AtomicInteger out = new AtomicInteger();
        VssFunctions.check(strRes, "ivsscomponent.getdirectedtargetcount", component.getDirectedTargetCount(out));
        return out.get();
    }

    /** The writer's message when the component failed in PreRestore; empty when it did not. */
    public Optional<String> getPreRestoreFailureMsg() {
        AtomicReference<String> out = new AtomicReference<>();
        VssFunctions.check(strRes, "ivsscomponent.getprerestorefailuremsg", component.getPreRestoreFailureMsg(out));
        return present(out);
    }

    /** The writer's message when the component failed in PostRestore; empty when it did not. */
    public Optional<String> getPostRestoreFailureMsg() {
        AtomicReference<String> out = new AtomicReference<>();
        VssFunctions.check(strRes, "ivsscomponent.getpostrestorefailuremsg", component.getPostRestoreFailureMsg(out));
        return present(out);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Release(component.getHandle());
        }
    }

    private static native int Release(long handle);
}
