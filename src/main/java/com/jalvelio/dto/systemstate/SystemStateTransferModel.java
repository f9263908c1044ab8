/*
 * Immutable wrapper around one SelectionModel that Jackson builds from the "selectionModel"
 * property. Equality and the hash delegate to the model's own equals and hashCode, so two wrappers
 * compare equal exactly when their models do. A null model is accepted and stored.
 */
package com.jalvelio.dto.systemstate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.Objects;

public class SystemStateTransferModel {
    private final SelectionModel selectionModel;

    @JsonCreator
    public SystemStateTransferModel(@JsonProperty("selectionModel") SelectionModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SystemStateTransferModel that = (SystemStateTransferModel) o;
        // Objects.equals treats two null models as equal and a null against a non-null model as
        // unequal.
        return Objects.equals(selectionModel, that.selectionModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectionModel);
    }

    @Override
    public String toString() {
        return "SystemStateTransferModel{" +
                "selectionModel=" + selectionModel +
                '}';
    }
}
