package com.jalvelio.service.script;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.Issue;
import com.google.common.base.Preconditions;

/**
 * Runs one script and tells how it ended.
 */
interface ScriptExecutor {

    ExecResult runScript(String path, CancellationToken cancellationToken);

    /**
     * A script's exit code, or the issue that kept it from ending well.
     */
    final class ExecResult {
        private final int exitCode;
        private final Issue error;

        private ExecResult(int exitCode, Issue error) {
            this.exitCode = exitCode;
            this.error = error;
        }

        boolean isSuccess() {
            return exitCode == 0;
        }

        Issue getError() {
            Preconditions.checkState(exitCode != 0);
            return error;
        }

        static ExecResult success(int exitCode) {
            return new ExecResult(exitCode, null);
        }

        static ExecResult failed(Issue error) {
            return new ExecResult(Integer.MIN_VALUE, error);
        }
    }
}
