/*
 * Wraps a single SelectionModel read from the JSON property selectionModel; equals, hashCode and
 * toString all delegate to it.
 */
package com.jalvelio.dto.networks;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.Objects;

public class NetworkTransferModel {
    private final SelectionModel selectionModel;

    @JsonCreator
    public NetworkTransferModel(@JsonProperty("selectionModel") SelectionModel selectionModel) {
        // Stored as given with no null check, so a null argument yields null from the getter, and
        // two such wrappers then compare equal because Objects.equals treats two nulls as equal.
        this.selectionModel = selectionModel;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NetworkTransferModel that = (NetworkTransferModel) o;
        return Objects.equals(selectionModel, that.selectionModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectionModel);
    }

    @Override
    public String toString() {
        return "NetworkTransferModel{" +
                "selectionModel=" + selectionModel +
                '}';
    }
}
