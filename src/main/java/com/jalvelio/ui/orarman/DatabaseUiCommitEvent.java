/*
 * Immutable outcome of a successful database commit, built by DatabaseUiService and posted on the
 * event bus by the controller. It holds the path that was edited, the path the database ends up at
 * and the database the server returned.
 */
package com.jalvelio.ui.orarman;

import com.jalvelio.common.TreePath;
import com.jalvelio.dto.orarman.OracleRmanDatabase;
import com.google.common.base.Preconditions;

class DatabaseUiCommitEvent {

    private final TreePath sourcePath;
    private final TreePath finalPath;
    private final OracleRmanDatabase database;

    DatabaseUiCommitEvent(TreePath sourcePath, TreePath finalPath, OracleRmanDatabase database) {
        // Only the source path is required; the final path and database are stored even if null.
        Preconditions.checkNotNull(sourcePath, "sourcePath");
        this.sourcePath = sourcePath;
        this.finalPath = finalPath;
        this.database = database;
    }

    public TreePath getSourcePath() {
        return sourcePath;
    }

    public TreePath getFinalPath() {
        return finalPath;
    }

    public OracleRmanDatabase getDatabase() {
        return database;
    }
}
