/*
 * Applies per-file property changes listed in UpdateProperties.tmp in the install directory, and
 * does nothing when that file is absent. Each key has the form target~property, and its value is
 * set as that property in the named properties file under the install directory, which is then
 * written back with a comment carrying the current time. Targets that don't exist are skipped, and
 * any exception ends the whole loop and is only logged.
 */
package com.jalvelio.backup5.updater.activity;

import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.Util;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class UpdatePropertiesActivity extends AbstractUpdaterActivity {

    public UpdatePropertiesActivity(Logger logger) {
        super(logger);
    }

    @Override
    public void perform() {
        try {
            File updatePropertiesPath = new File(getLocations().getInstallDir(), "UpdateProperties.tmp");

            if (!updatePropertiesPath.exists()) {
                logger.info("UpdateProperties not present, skipping activity");
                return;
            }

            Properties properties = Util.readProps(updatePropertiesPath, logger);

            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                String propertyKey = (String) entry.getKey();
                // A key such as "a.properties~port" gives file "a.properties" and property "port";
                // a key with no "~" makes indexOf return -1, substring throws, and the catch below
                // ends the loop with the remaining keys unapplied.
                String filename = propertyKey.substring(0, propertyKey.indexOf("~"));
                String filenameProperty = propertyKey.substring(propertyKey.indexOf("~") + 1);
                String filenameValue = (String) entry.getValue();

                File lclFile = new File(getLocations().getInstallDir(), filename);

                if (lclFile.exists()) {
                    // Each entry rereads and rewrites its target, so several keys for one file
                    // mean several writes of that file, each keeping the changes made before it.
                    Properties props = Util.readProps(lclFile, logger);
                    props.setProperty(filenameProperty, filenameValue);

                    String comments = String.format("Updated on %s via UpdatePropertiesActivity",
                            new Date(System.currentTimeMillis()));

                    Util.writeProps(logger, lclFile, props, comments);
                }
            }
        } catch (Exception e) {
            logger.error("Could not update properties", e);
        }
    }
}
