/*
 * Reads and writes ServiceSettingsModel through a property store located from the config path; the
 * package-private constructor takes a ready store instead. getModel builds a model from the stored
 * properties, and setModel writes a model back.
 */
package com.jalvelio.agentservice.service;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.util.setting.PropertyStore;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServiceSettingsService {
    private final PropertyStore servicePropertyStore;

    ServiceSettingsService(PropertyStore servicePropertyStore) {
        this.servicePropertyStore = servicePropertyStore;
    }

    @Autowired
    public ServiceSettingsService(ConfigPath configPath) {
        this.servicePropertyStore = PropertyStore.getServicePropertyStore(configPath);
    }

    public ServiceSettingsModel getModel() {
        Properties properties = servicePropertyStore.getProperties();
        return new ServiceSettingsModel(properties);
    }

    public void setModel(ServiceSettingsModel model) {
        Properties properties = servicePropertyStore.getProperties();
        // The model's keys are merged into the existing properties rather than replacing them, so
        // unrelated keys in the store are kept.
        properties.putAll(model.asProperties());
        servicePropertyStore.setProperties(properties);
    }
}
