package com.jalvelio.agentservice.defaults;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.util.setting.PropertyStore;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides access to the defaults for the account registration process.
 */
@Component
public class DefaultsService {

    private final SystemService systemService;
    private final ConfigPath configPath;

    /**
     * Constructor.
     *
     * @param systemService the system service
     * @param configPath    the config path
     */
    @Autowired
    public DefaultsService(SystemService systemService, ConfigPath configPath) {
        this.systemService = systemService;
        this.configPath = configPath;
    }

    /**
     * @return the model with the defaults
     */
    public DefaultsModel getModel() {
        // The defaults store is fetched again on every call. Each model keeps the Properties it
        // got then and does not follow later changes.
        Properties properties = PropertyStore.getDefaultsPropertyStore(configPath)
                                             .getProperties();
        return new DefaultsModel(systemService, properties);
    }

}
