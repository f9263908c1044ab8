/*
 * Running count and size total of items attributed to one component id, kept together with the
 * selection model it was created with.
 */
package com.jalvelio.backup;

import com.jalvelio.selection.SelectionModel;
import com.jalvelio.vss.VssWriterComponentId;
import com.google.common.base.Preconditions;

class ComponentAccumulator {
    private final VssWriterComponentId componentId;
    private final SelectionModel selectionModel;

    private int itemCount;
    private long totalItemSize;

    public ComponentAccumulator(VssWriterComponentId componentId, SelectionModel selectionModel) {
        this(componentId, selectionModel, 0, 0);
    }

    public ComponentAccumulator(VssWriterComponentId componentId, SelectionModel selectionModel, int itemCount, long totalItemSize) {
        this.componentId = componentId;
        this.selectionModel = selectionModel;
        this.itemCount = itemCount;
        this.totalItemSize = totalItemSize;
    }

    public VssWriterComponentId getComponentId() {
        return componentId;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    /**
     * Each call counts one item and adds its size to the total.
     */
    public void addItem(long size) {
        itemCount++;
        totalItemSize+=size;
    }

    public int getItemCount() {
        return itemCount;
    }

    public long getTotalItemSize() {
        return totalItemSize;
    }

    /**
     * Returns a new accumulator and leaves both inputs unchanged; the ids must be equal or an
     * IllegalArgumentException is thrown, and this instance's selection model is kept. For
     * example, 3 items totalling 100 combined with 2 items totalling 50 give 5 items totalling
     * 150.
     */
    public ComponentAccumulator combine(ComponentAccumulator that) {
        Preconditions.checkArgument(componentId.equals(that.componentId), "component id must be the same");
        return new ComponentAccumulator(componentId, selectionModel, itemCount+that.itemCount, totalItemSize+that.totalItemSize);
    }
}
