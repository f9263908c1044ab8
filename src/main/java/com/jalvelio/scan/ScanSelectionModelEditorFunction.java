/*
 * Declares one operation that builds a BasicLayeredSelectionModelEditor from an optional machine
 * instance id and the volumes.
 */
package com.jalvelio.scan;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

import java.util.Optional;
import java.util.UUID;

public interface ScanSelectionModelEditorFunction {
    
    BasicLayeredSelectionModelEditor apply(Optional<UUID> machineInstanceId, Iterable<Volume> volumes);
}
