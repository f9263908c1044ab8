/*
 * Holds the output of VssTreeModelToFileSelectionTranslator.apply, keyed by writer id plus
 * component metadata, with one layered editor per explicitly included component.
 */
package com.jalvelio.vss.model;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.vss.VssWriterComponentId;

import java.util.Map;

/**
 * The file selection of each explicitly included component.
 */
public class VssTreeModelToFileSelectionResult {
    private final Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> componentFileSelectionMap;

    public VssTreeModelToFileSelectionResult(Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> componentFileSelectionMap) {
        this.componentFileSelectionMap = componentFileSelectionMap;
    }

    /**
     * Returns the map it was given, not a copy, so changes made through it show in this result.
     */
    public Map<VssWriterComponentId, BasicLayeredSelectionModelEditor> getComponentFileSelectionMap() {
        return componentFileSelectionMap;
    }
}
