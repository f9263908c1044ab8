package com.jalvelio.agentservice.debug;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DebugSetting;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Changes the root logging level when the debug setting is changed.
 */
@Component
public class DebugChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(DebugChangeListener.class);

    private final DebugSetting debugSetting;
    private boolean debugEnabled;
    private final StringResource stringResource;

    /**
     * Constructs an instance of the {@code DebugChangeListener} with specified setting, event bus and string resource.
     *
     * @param debugSetting       the {@code DebugSetting} to use
     * @param settingsManager    the {@code AccountSettingsManager} to use
     * @param eventBus           the {@code EventBus} of the service.
     * @param stringResource     the {@code StringResource} to use
     */
    @Autowired
    public DebugChangeListener(DebugSetting debugSetting, AccountSettingsManager settingsManager, EventBus eventBus, StringResource stringResource) {
        this.debugSetting = debugSetting;
        this.stringResource = stringResource;

        // The root level is not set here; only a later change of the setting alters it, compared
        // against this starting value.
        this.debugEnabled = isDebugEnabled(settingsManager.getSettingStore());

        // Registered only after every field is set, so an event handled right away never sees
        // unset state.
        eventBus.register(this);
    }

    /**
     * Checks whether the debug setting has been changed and changes
     * the logging level if necessary.
     *
     * @param event the change event.
     */
    @Subscribe
    private void handleDebugSettingChanged(SettingsChangedEvent event) {
        boolean debugEnabledOld = debugEnabled;
        debugEnabled = isDebugEnabled(event.getNewSettings());
        // The level is touched only when the setting flips, so events for other settings leave the
        // current level as it is.
        if (debugEnabledOld != debugEnabled) {
            Configurator.setRootLevel(debugEnabled ? Level.DEBUG : Level.INFO);
            // Logs the level read back from Log4j rather than the one just requested.
            LOGGER.info(stringResource.format("service.log.level.change.0", new Object[]{LogManager.getRootLogger().getLevel()}));
        }
    }

    private boolean isDebugEnabled(SettingStore settings) {
        return debugSetting.getValue(settings);
    }
}
