/*
 * Acts as a backup dump that adds nothing to the file or offline selection or to the index,
 * reports a localized running status, and runs the post-backup script when it is closed.
 */
package com.jalvelio.service.script;

import com.jalvelio.backup.AbsentIndexCustomizer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.dump.Dump;

import java.io.IOException;

/**
 * A dump that runs the post-backup script after a backup.
 */
class ScriptDump implements Dump {

    private final ScriptLogicModel scriptlogicModel;
    private final CancellationToken cancellationToken;

    ScriptDump(ScriptLogicModel scriptlogicModel, CancellationToken cancellationToken) {
        this.scriptlogicModel = scriptlogicModel;
        this.cancellationToken = cancellationToken;
    }

    @Override
    public SelectionModelCustomizer getFileSelectionModelCustomizer() {
        return SelectionModelCustomizer.empty();
    }

    @Override
    public SelectionModelCustomizer getOfflineSelectionModelCustomizer() {
        return SelectionModelCustomizer.empty();
    }

    @Override
    public IndexCustomizer getIndexCustomizer() {
        return new AbsentIndexCustomizer();
    }

    @Override
    public String status(StringResource strRes) {
        return strRes.getString("script.running");
    }

    @Override
    public void close() throws IOException {
        // The post script is skipped when the backup was cancelled; runPost is given
        // CancellationToken.DISABLED, so once started it is not stopped through this token.
        if (!cancellationToken.isCancelled()) {
            this.scriptlogicModel.runPost();
        }
    }
}
