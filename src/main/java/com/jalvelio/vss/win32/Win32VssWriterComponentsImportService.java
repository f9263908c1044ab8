/*
 * Builds an immutable BasicVssWriterComponents from a live Win32VssWriterComponents: it reads the
 * count, fetches each component by index from 0 to count - 1, copies its fields into a
 * BasicVssWriterComponent and closes the native component before fetching the next one.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.basic.BasicVssWriterComponent;
import com.jalvelio.vss.basic.BasicVssWriterComponents;
import com.google.common.collect.ImmutableList;

/**
 * Copies native writer components into Basic value objects; apply never closes the writer
 * components it is given.
 */
class Win32VssWriterComponentsImportService {
    public VssWriterComponents apply(final Win32VssWriterComponents rhs) {
        final ImmutableList.Builder<VssWriterComponent> components = ImmutableList.builder();
        final int componentCount = rhs.getComponentCount();
        for (int i = 0; i < componentCount; i++) {
            // try-with-resources releases each native component even when a getter throws; the
            // exception then propagates and no partial result is returned.
            try (final Win32VssWriterComponent component = rhs.getComponent(i)) {
                components.add(new BasicVssWriterComponent(component.getComponentType(), component.getComponentName(),
                        component.getLogicalPath(), component.getBackupSucceeded(), component.getPartialFileCount(),
                        component.getAlternateLocationMappingCount(), component.getDirectedTargetCount()));
            }
        }
        return new BasicVssWriterComponents(rhs.getWriterId(), components.build());
    }
}
