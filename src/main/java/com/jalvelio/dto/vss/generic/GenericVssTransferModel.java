package com.jalvelio.dto.vss.generic;

import com.jalvelio.dto.vss.GenericVssWriterModel;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The VSS writers of the host with their components, and the selection over them.
 */
public class GenericVssTransferModel {
    private List<GenericVssWriterModel> writers = new ArrayList<>();
    private SelectionModel selectionModel;

    public List<GenericVssWriterModel> getWriters() {
        return writers;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    public void setSelectionModel(SelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }
}
