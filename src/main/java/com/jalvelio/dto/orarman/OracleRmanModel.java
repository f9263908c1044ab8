/*
 * Wraps the SelectionModel of the Oracle RMAN feature in one final field; equals, hashCode and
 * toString each delegate to it, in the same shape as NetworkTransferModel.
 */
package com.jalvelio.dto.orarman;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvelio.selection.schema.SelectionModel;

import java.util.Objects;

/**
 * The Oracle RMAN feature model for the features endpoint: the selection over its databases.
 */
public class OracleRmanModel {
    private final SelectionModel selectionModel;

    @JsonCreator
    public OracleRmanModel(@JsonProperty("selectionModel") SelectionModel selectionModel) {
        // No null check is made: a null selectionModel is kept and returned by the getter, and two
        // models both holding null compare equal and hash alike.
        this.selectionModel = selectionModel;
    }

    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OracleRmanModel that = (OracleRmanModel) o;
        return Objects.equals(selectionModel, that.selectionModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(selectionModel);
    }

    @Override
    public String toString() {
        return "OracleRmanModel{" +
                "selectionModel=" + selectionModel +
                '}';
    }
}
