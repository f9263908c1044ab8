package com.jalvelio.common.vss;

import com.jalvelio.selection.basic.BasicSelectionModel;

/**
 * How the backup of one VSS component ended, with the file selection it covered.
 */
public final class VssComponentCompleted {

    private final boolean succeeded;
    private final BasicSelectionModel selectionModel;

    public VssComponentCompleted(boolean succeeded, BasicSelectionModel selectionModel) {
        this.succeeded = succeeded;
        this.selectionModel = selectionModel;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public BasicSelectionModel getSelectionModel() {
        return selectionModel;
    }
}
