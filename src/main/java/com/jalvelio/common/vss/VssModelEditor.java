package com.jalvelio.common.vss;

import com.jalvelio.selection.Authority;

/**
 * Edits a VSS feature's selection; customizers use it to add to the selection.
 */
public interface VssModelEditor {

    /** Selects everything of the feature in the layer of the given authority. */
    void includeAll(Authority authority);

    VssModel build();
}
