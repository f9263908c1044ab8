package com.jalvelio.backup5.updater.win;

import com.jalvelio.backup5.updater.services.InitialisationService;

/**
 * If we need to install plugins under Windows we would implement the install here.
 */
public class WindowsInitialisationService implements InitialisationService
{
    /**
     * No-op, so callers can invoke it unconditionally on Windows.
     */
    @Override
    public void initialise()
    {
        // nothing to do
    }
}
