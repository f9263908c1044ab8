/*
 * Wraps one SelectionModel under "selectionModel" for JSON transfer. Equality, hashing and
 * toString delegate entirely to that model.
 */
package com.jalvelio.dto.local;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.Objects;

public class LocalTransferModel {
    private final SelectionModel selectionModel;

    @JsonCreator
    public LocalTransferModel(@JsonProperty("selectionModel") SelectionModel selectionModel) {
        // Stored as passed with no null check; a null selection still works in equals, hashCode
        // and toString.
        this.selectionModel = selectionModel;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalTransferModel that = (LocalTransferModel) o;
        return Objects.equals(selectionModel, that.selectionModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectionModel);
    }

    @Override
    public String toString() {
        return "LocalTransferModel{" +
                "selectionModel=" + selectionModel +
                '}';
    }
}
