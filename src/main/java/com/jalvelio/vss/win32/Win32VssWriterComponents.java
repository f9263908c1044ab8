/*
 * Reads a writer's identity and its list of components from a native writer-components object
 * through VssWriterComponentsExt, checking every HRESULT before using the out values. getComponent
 * returns a new Win32VssWriterComponent for each index; the caller owns it and closes it
 * separately, while closing this wrapper releases the writer components.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssWriterId;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around {@link VssWriterComponentsExt} that turns failed results into exceptions; close
 * releases the native writer components.
 */
class Win32VssWriterComponents implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssWriterComponents.class);

    private final StringResource strRes;
    private final Win32Services win32;
    /**
     * Not final because close sets it to null, which is how a second close is recognised and
     * skipped.
     */
    private VssWriterComponentsExt components;

    Win32VssWriterComponents(StringResource strRes, Win32Services win32, VssWriterComponentsExt components) {
        this.strRes = strRes;
        this.win32 = win32;
        this.components = components;
    }

    public VssWriterId getWriterId() {
        AtomicReference<UUID> instanceId = new AtomicReference<>();
        AtomicReference<UUID> classId = new AtomicReference<>();
        VssFunctions.check(strRes, "ivsswritercomponents.getwriterinfo", components.getWriterInfo(instanceId, classId));
        // The native call fills the instance id first and the class id second, but VssWriterId
        // takes the class id first, so the arguments are passed in the opposite order.
        return new VssWriterId(classId.get(), instanceId.get());
    }

    public int getComponentCount() {
        AtomicInteger count = new AtomicInteger();
        VssFunctions.check(strRes, "ivsswritercomponents.getcomponentcount", components.getComponentCount(count));
        return count.get();
    }

    public Win32VssWriterComponent getComponent(int index) {
        AtomicLong component = new AtomicLong();
        VssFunctions.check(strRes, "ivsswritercomponents.getcomponent", components.getComponent(index, component));
        return new Win32VssWriterComponent(strRes, new VssWriterComponentExt(win32, component.get()));
    }

    @Override
    public void close() {
        if (components != null) {
            try {
                int count = components.release();
                LOGGER.debug("COM handle released, remaining references {} should be zero.", count);
            } finally {
                // Cleared in finally so that even if release throws, a later close does not
                // release the same reference again.
                components = null;
            }
        }
    }
}
