/*
 * Sets the log4j root logger level once the Spring bean is constructed. The level becomes DEBUG
 * when the UI debug setting reads true from the UI settings; otherwise the root level stays as it
 * was. A failure while reading the setting is logged and treated like false.
 */
package com.jalvelio.ui.logging;

import com.jalvelio.ui.settings.UiDebugSetting;
import com.jalvelio.ui.settings.UiSettings;

import jakarta.annotation.PostConstruct;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class GuiLoggerLevelInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(GuiLoggerLevelInitializer.class);
    private final UiSettings settings;
    private final UiDebugSetting uiDebugSetting;

    @Autowired
    public GuiLoggerLevelInitializer(UiSettings settings, UiDebugSetting uiDebugSetting) {
        this.settings = settings;
        this.uiDebugSetting = uiDebugSetting;
    }

    /**
     * Runs after constructor injection, so both settings fields are set before the level is read.
     */
    @PostConstruct
    public void initialize() {
        LogManager.getLoggerRepository().getRootLogger().setLevel(getLogLevel());
    }

    private Level getLogLevel() {
        try {
            if (uiDebugSetting.getValue(settings)) {
                return Level.DEBUG;
            }
        } catch (Exception e) {
            LOGGER.error("Could not initialize log level.", e);
        }
        // Reached when the setting is false or reading it threw; re-applying the current root
        // level leaves it unchanged.
        return LogManager.getLoggerRepository().getRootLogger().getLevel();
    }
}
