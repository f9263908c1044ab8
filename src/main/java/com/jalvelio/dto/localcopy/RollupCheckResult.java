/*
 * Outcome of checking whether a rollup is needed. ready pairs ROLLUP_REQUIRED with a non-null
 * target backup, and notReady records the given state with no target. The constructor is private,
 * so these two factories are the only way to create instances, and getTargetBackup reports the
 * missing target as an empty Optional.
 */
package com.jalvelio.dto.localcopy;

import com.google.common.base.Preconditions;
import com.jalvelio.dto.tasks.BackupInfo;

import java.util.Optional;

public class RollupCheckResult {

    public enum State {
        ROLLUP_REQUIRED, ROLLUP_NOT_REQUIRED
    }

    private final State state;
    private final BackupInfo targetBackup;

    private RollupCheckResult(State state, BackupInfo targetBackup) {
        this.state = state;
        this.targetBackup = targetBackup;
    }

    /** A rollup is needed onto the given backup. */
    public static RollupCheckResult ready(BackupInfo targetBackup) {
        // checkNotNull throws a NullPointerException with the message "targetBackup" when given
        // null, so ready never returns a result without a target.
        return new RollupCheckResult(State.ROLLUP_REQUIRED, Preconditions.checkNotNull(targetBackup, "targetBackup"));
    }

    /** No rollup is to be done, for the given reason. */
    public static RollupCheckResult notReady(State state) {
        return new RollupCheckResult(state, null);
    }

    public State getState() {
        return state;
    }

    public Optional<BackupInfo> getTargetBackup() {
        return Optional.ofNullable(targetBackup);
    }
}
