/*
 * Holds shared setting constants; the server backup flag defaults to false.
 */
package com.jalvelio.settings;

public class Settings {

    private Settings() {
    }


    public static final BooleanSetting WINDOWS_SERVER_BACKUP_ENABLED =
            new BooleanSetting("windows.server.backup.enabled", false);

}
