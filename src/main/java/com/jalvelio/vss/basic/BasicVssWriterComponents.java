/*
 * Pairs a writer id with an immutable list of that writer's components, exposing the components
 * both by index and as the whole list.
 */
package com.jalvelio.vss.basic;

import com.jalvelio.vss.VssWriterComponent;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.VssWriterId;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BasicVssWriterComponents implements VssWriterComponents {
    private final VssWriterId writerId;
    private final List<VssWriterComponent> components;

    /**
     * Requiring an ImmutableList here lets getComponents return the stored list directly, because
     * any attempt to modify it throws UnsupportedOperationException.
     */
    public BasicVssWriterComponents(final VssWriterId writerId, final ImmutableList<VssWriterComponent> components) {
        this.writerId = writerId;
        this.components = components;
    }

    @Override
    public VssWriterId getWriterId() {
        return writerId;
    }

    @Override
    public int getComponentCount() {
        return components.size();
    }

    /**
     * Valid indices run from 0 to getComponentCount() - 1; for a list of three components,
     * getComponent(3) throws IndexOutOfBoundsException.
     */
    @Override
    public VssWriterComponent getComponent(final int index) {
        return components.get(index);
    }

    @Override
    public List<VssWriterComponent> getComponents() {
        return components;
    }
}
