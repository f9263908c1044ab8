/*
 * Adapts the service library's logs location bean to this package's LogsLocation interface, so
 * callers here resolve the logs folder the same way the service does. Each call hands the setting
 * store straight to that bean and returns its path unchanged.
 */
package com.talrotro.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

/**
 * The logs folder as the service's {@link com.jalvelio.service.locations.LogsLocation} bean
 * resolves it.
 */
@Component
public class DefaultLogsLocation implements LogsLocation {

    private final com.jalvelio.service.locations.LogsLocation logsLocation;

    public DefaultLogsLocation(com.jalvelio.service.locations.LogsLocation logsLocation) {
        this.logsLocation = logsLocation;
    }

    @Override
    public Path resolvePath(SettingStore settingStore) {
        return logsLocation.resolvePath(settingStore);
    }
}
