package com.jalvelio.backup5.updater.win;

import com.jalvelio.backup5.updater.activity.AbstractUpdaterActivity;
import com.jalvelio.backup5.updater.util.Logger;

/**
 * Kills jalvelio windows gui processes.
 */
public class KillWindowsGuiActivity extends AbstractUpdaterActivity
{
    private final WindowsUpdateToolkit toolkit;
    private boolean success;

    public KillWindowsGuiActivity(final Logger logger, final WindowsUpdateToolkit toolkit)
    {
        super(logger);
        this.toolkit = toolkit;
    }

    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Tries the update toolkit first, then wmic, then PowerShell. The || chain stops at the first
     * method that succeeds, so isSuccess is false only when all three fail.
     */
    @Override
    public void perform()
    {
        success = false;

        //try one through the uptk first
        //if that fails try these in order 1) wmic, 2) powershell
        success = toolkit.tryKillGuiProcessUsingUpdateToolkit(getLocations().getInstallDir()) ||
                toolkit.tryKillGuiProcessUsingWmic() ||
                toolkit.tryKillGuiProcessUsingPowerShell();
    }
}
