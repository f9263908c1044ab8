/*
 * Pairs a feature type with the editor of that feature's selection, so a consumer can tell which
 * feature each selection came from. Both values are stored as given, with no null checks.
 */
package com.jalvelio.common.file;

import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

/**
 * The file selection a feature adds to a backup.
 */
public final class FeatureFileSelections {

    private final FeatureType featureType;
    private final BasicLayeredSelectionModelEditor selectionModelEditor;

    public FeatureFileSelections(FeatureType featureType, BasicLayeredSelectionModelEditor selectionModelEditor) {
        this.featureType = featureType;
        this.selectionModelEditor = selectionModelEditor;
    }

    public FeatureType getFeatureType() {
        return featureType;
    }

    public BasicLayeredSelectionModelEditor getSelectionModelEditor() {
        return selectionModelEditor;
    }
}
