/*
 * Runs the install directory's bin/backupprogui script with the "-k" argument through the
 * inherited invokeCommand, and records in success whether that call finished without an exception,
 * for callers to read through isSuccess after perform.
 */
package com.jalvelio.backup5.updater.linux;

import com.jalvelio.backup5.updater.AppLocations;
import com.jalvelio.backup5.updater.activity.AbstractUpdaterActivity;
import com.jalvelio.backup5.updater.util.Logger;

public class KillLinuxGuiActivity extends AbstractUpdaterActivity {
    private final AppLocations locations;
    private boolean success;

    public KillLinuxGuiActivity(AppLocations locations, Logger logger) {
        super(logger);
        this.locations = locations;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public void perform() {
        // Reset first so that a failed rerun of perform never reports the success of an earlier
        // run.
        this.success = false;
        try {
            String guiScript = this.locations.getInstallDir().toPath().resolve("bin/backupprogui").toString();
            invokeCommand("Killing GUI", guiScript,"-k");
            this.success = true;
        } catch (Exception e) {
            this.logger.error("Could not kill GUI",e);
        }
    }
}
