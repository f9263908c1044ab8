package com.jalvelio.agentservice.account.settings;

/**
 * Restores the workspace settings of an account.
 */
public interface RestoreWorkspaceService {
    /**
     * No result and no checked exception, so callers cannot tell whether any settings were
     * restored.
     */
    void restoreSettings();
}
