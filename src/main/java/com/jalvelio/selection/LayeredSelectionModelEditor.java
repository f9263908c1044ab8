/*
 * Hands out one editor per layer, then builds all layers into one model.
 */
package com.jalvelio.selection;

public interface LayeredSelectionModelEditor {
    StandardSelectionEditor getLayerEditor(Authority authority);

    SelectionModel build();
}
