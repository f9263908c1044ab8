package com.jalvelio.service.stubs;

import com.jalvelio.common.TreePath;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;

/**
 * Picks the existing stubs to bring back: as the run's options say, all of them, those outside the
 * folder selection, and those the backup no longer holds.
 */
class RehydrateCandidateSelector {
    private final ArchivingTaskOptionsModel options;
    private final StubCandidateSelector.FolderSelection folderSelection;

    RehydrateCandidateSelector(ArchivingTaskOptionsModel options, StubCandidateSelector.FolderSelection folderSelection) {
        this.options = options;
        this.folderSelection = folderSelection;
    }

    /**
     * @param foundInBackup whether the most recent backup holds the stubbed file's data
     */
    boolean isCandidate(TreePath path, boolean foundInBackup) {
        if (options.isRehydrateExistingStubs()) {
            return true;
        }
        // The stored override keeps the stubs that fall outside the selection in place.
        if (options.isRehydrateExistingStubsNotInSelection() && !options.isOverrideRehydrateUnselected()
                && !folderSelection.isSelected(path)) {
            return true;
        }
        return options.isRehydrateExistingStubsNotFoundInBackup() && !foundInBackup;
    }
}
