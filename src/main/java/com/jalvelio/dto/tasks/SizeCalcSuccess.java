/*
 * Result of a size calculation: a SelectionModel, a list of the largest items found and the
 * per-mount totals.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.selection.schema.SelectionModel;

import java.util.ArrayList;
import java.util.List;

public class SizeCalcSuccess extends TaskSuccessResult {
    private SelectionModel selectionModel;
    /**
     * Both lists start empty and have no setters, so callers fill them through their getters.
     */
    private List<ScanItemInfo> largestItems = new ArrayList<>();
    private List<SizeCalcMountSuccess> mounts = new ArrayList<>();

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(SelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    public List<ScanItemInfo> getLargestItems() {
        return largestItems;
    }

    public List<SizeCalcMountSuccess> getMounts() {
        return mounts;
    }
}
