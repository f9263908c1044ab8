/*
 * Contract for a volume snapshot settings panel: it copies its control values to and from the
 * shared UI model, validates them by throwing ValidationException, and may react to gaining focus
 * or re-enabling its controls. Both of those hooks do nothing unless an implementation overrides
 * them, and the nested Factory builds a panel inside a given container.
 */
package com.jalvelio.ui.options.pages.advanced;

import com.jalvelio.ui.validation.ValidationException;

import java.awt.Container;

public interface VolumeSnapshotUi {
    public void saveContentsToUiModel();

    public void validate() throws ValidationException;

    public void loadContentsFromUiModel();

    public default void onFocused() {
        // NOP
    }

    public default void enableControls() {
        // NOP
    }

    public interface Factory {
        public VolumeSnapshotUi createVolumeSnapshotUi(Container contentPanel);
    }
}
