/*
 * Runs the macOS GUI helper with the -k flag as an updater activity, and records whether that call
 * returned without throwing. Callers read the result from isSuccess after perform.
 */
package com.jalvelio.backup5.updater.osx;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.activity.AbstractUpdaterActivity;
import com.jalvelio.backup5.updater.util.Logger;

public class KillOsxGuiActivity extends AbstractUpdaterActivity
{
    private final AppLocations locations;
    private boolean success;


    public KillOsxGuiActivity(final AppLocations locations, final Logger logger)
    {
        super(logger);
        this.locations = locations;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void perform()
    {
        // Reset first, so a repeated perform that fails reports false instead of an earlier true.
        success = false;

        try
        {
            // Resolves the helper relative to the install directory without normalising it. For
            // example, install dir /X/Res gives /X/Res/../MacOS/backupprogui.
            final String guiScript = locations.getInstallDir()
                                              .toPath()
                                              .resolve("../MacOS/backupprogui")
                                              .toString();

            invokeCommand("Killing GUI", guiScript, "-k");

            // Reached only if invokeCommand returned without an exception. Any failure is logged
            // and leaves success false.
            success = true;
        }
        catch (Exception e)
        {
            logger.error("Could not kill GUI", e);
        }
    }
}
