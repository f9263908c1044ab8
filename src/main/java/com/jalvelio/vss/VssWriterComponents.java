/*
 * Components reported by one writer, available by index and as a list, with a count.
 */
package com.jalvelio.vss;

import java.util.List;

public interface VssWriterComponents {
    int getComponentCount();

    VssWriterComponent getComponent(int componentIndex);

    List<VssWriterComponent> getComponents();

    VssWriterId getWriterId();
}
