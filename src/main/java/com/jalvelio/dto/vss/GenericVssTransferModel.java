package com.jalvelio.dto.vss;

/**
 * The generic VSS transfer model under the package name the feature services and the UI use; it is the model of {@code dto.vss.generic}, which the features endpoint and controllers name.
 */
public class GenericVssTransferModel extends com.jalvelio.dto.vss.generic.GenericVssTransferModel {

    /** The given model under this name: itself when it already is one, else a copy. */
    public static GenericVssTransferModel of(com.jalvelio.dto.vss.generic.GenericVssTransferModel model) {
        if (model instanceof GenericVssTransferModel) {
            return (GenericVssTransferModel) model;
        }
        GenericVssTransferModel copy = new GenericVssTransferModel();
        copy.getWriters().addAll(model.getWriters());
        copy.setSelectionModel(model.getSelectionModel());
        return copy;
    }
}
