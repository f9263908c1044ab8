package com.jalvelio.backup.payload;

import com.jalvelio.common.StringResource;

/**
 * A link whose target the backup does not include.
 */
public class SymlinkTargetNotInBackupSelectionSetException extends Exception {
    public SymlinkTargetNotInBackupSelectionSetException(StringResource strRes, String targetPath, String linkPath) {
        super(strRes.format("symlink.target.0.of.1.not.in.selection", targetPath, linkPath));
    }
}
