package com.jalvelio.agentservice.factory;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.core.RunContextI;
import com.jalvelio.agentframework.core.RunContextProviderImpl;
import com.jalvelio.agentframework.settings.UserSettingsManager;

import java.util.Properties;

/**
 * Static access to the service's one {@link CoreFactoryImpl}, which is made on first use and set
 * as the framework {@link Manager}'s core factory.
 */
public final class BackupCoreFactory {

    private static CoreFactoryImpl factory;

    private BackupCoreFactory() {
    }

    private static synchronized CoreFactoryImpl factory() {
        if (factory == null) {
            factory = new CoreFactoryImpl(new RunContextProviderImpl());
            Manager.getInstance().setCoreFactory(factory);
        }
        return factory;
    }

    public static UserSettingsManager getUserSettingsManager() {
        return factory().getUserSettingsManager();
    }

    /** @return the properties of the stored account connection */
    public static Properties getAccountSettings() {
        return factory().getAccountSettings();
    }

    public static RunContextI getContext() {
        return factory().getContext();
    }
}
