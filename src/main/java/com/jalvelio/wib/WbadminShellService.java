package com.jalvelio.wib;

import com.jalvelio.common.StringResource;

/**
 * A service to create WbadminShells in the context of backup jobs.
 */
public class WbadminShellService {
    private final StringResource strRes;

    /**
     * Constructor
     *
     * @param strRes language aware string resources
     */
    public WbadminShellService(final StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * Create a new WbadminShell.
     *
     * @return a new WbadminShell
     */
    public WbadminShell newShell() {
        // Each call builds a separate shell, which the caller owns and must close.
        return new WbadminShell(strRes);
    }
}
