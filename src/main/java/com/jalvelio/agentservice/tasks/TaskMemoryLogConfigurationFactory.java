/*
 * Hands out task log configurations that gather log lines in memory: each create call reads the
 * level from the account setting store and wraps it in a new TaskMemoryLogConfiguration, which
 * needs attach before close because close removes the appender that attach creates.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentservice.logging.LogLevel;
import com.jalvelio.agentservice.logging.LogLevelSetting;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Reads the level each time a configuration is created, so a changed setting affects only
 * configurations made afterwards.
 */
@Primary
@Component("defaultSimpleTaskLogConfigurationFactory")
public class TaskMemoryLogConfigurationFactory implements TaskLogConfigurationFactory {

    /**
     * Both collaborators are injected once and only read, so one factory instance can serve every
     * create call.
     */
    private final LogLevelSetting logLevelSetting;
    private final AccountSettingsManager accountSettingsManager;

    @Autowired
    public TaskMemoryLogConfigurationFactory(final LogLevelSetting logLevelSetting,
                                             final AccountSettingsManager accountSettingsManager) {
        this.logLevelSetting = logLevelSetting;
        this.accountSettingsManager = accountSettingsManager;
    }

    @Override
    public TaskLogConfiguration create() {
        // A null level makes the configuration constructor throw.
        LogLevel priority = logLevelSetting.getValue(accountSettingsManager.getSettingStore());
        // Each call yields a separate in-memory log, and after attach a separately named appender.
        return new TaskMemoryLogConfiguration(priority);
    }

}
