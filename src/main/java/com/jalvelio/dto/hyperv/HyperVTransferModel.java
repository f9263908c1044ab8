/*
 * Wraps one SelectionModel for JSON transfer under "selectionModel". Equality, hashing and
 * toString all delegate to it, so their behaviour follows SelectionModel's own implementations.
 */
package com.jalvelio.dto.hyperv;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.Objects;

public class HyperVTransferModel {
    private final SelectionModel selectionModel;

    @JsonCreator
    public HyperVTransferModel(@JsonProperty("selectionModel") SelectionModel selectionModel) {
        // Stored as passed. A null selection is allowed, equals another null one, and hashes to 31
        // through Objects.hash.
        this.selectionModel = selectionModel;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HyperVTransferModel that = (HyperVTransferModel) o;
        return Objects.equals(selectionModel, that.selectionModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectionModel);
    }

    @Override
    public String toString() {
        return "HyperVTransferModel{" +
                "selectionModel=" + selectionModel +
                '}';
    }
}
