package com.jalvelio.ui.files;

import java.util.List;

/**
 * A selection change sent to the service for several entries at once; each entry ends up in
 * succeeded or failed.
 */
@FunctionalInterface
interface MultiAction {

    void apply(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded,
            List<FilesUiTableEntry> failed);
}
