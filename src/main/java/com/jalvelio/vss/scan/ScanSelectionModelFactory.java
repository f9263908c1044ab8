/*
 * Supplies ScanSelectionModels; constant returns the same given model on every call.
 */
package com.jalvelio.vss.scan;

public interface ScanSelectionModelFactory {

    ScanSelectionModel createModel();

    static ScanSelectionModelFactory constant(final ScanSelectionModel model) {
        return () -> model;
    }
}
