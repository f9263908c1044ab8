package com.jalvelio.scan;

import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

/**
 * Adds to (or leaves) a selection and returns the editor it worked on.
 */
public interface SelectionModelEditorFunction {
    BasicLayeredSelectionModelEditor apply(BasicLayeredSelectionModelEditor editor);
}
