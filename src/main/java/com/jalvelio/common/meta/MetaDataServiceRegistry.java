/*
 * Filters a fixed list of metadata services to those supported, and from those to those enabled
 * under the given settings, keeping the list's order.
 */
package com.jalvelio.common.meta;

import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Lists;

import java.util.List;

public class MetaDataServiceRegistry {
    private final List<MetaDataService> metaDataServices;

    public MetaDataServiceRegistry(List<MetaDataService> metaDataServices) {
        this.metaDataServices = metaDataServices;
    }

    public List<MetaDataService> allSupported() {
        List<MetaDataService> metaDataServices = Lists.newArrayList();
        // Builds a fresh list on each call, so callers may change it without touching the
        // registry's list.
        for(MetaDataService metaDataService : this.metaDataServices) {
            if(metaDataService.isSupported()) {
                metaDataServices.add(metaDataService);
            }
        }
        return metaDataServices;
    }

    public List<MetaDataService> allEnabled(SettingStore settings) {
        List<MetaDataService> metaDataServices = Lists.newArrayList();
        // isEnabled is asked only of supported services.
        for(MetaDataService metaDataService : allSupported()) {
            if(metaDataService.isEnabled(settings)) {
                metaDataServices.add(metaDataService);
            }
        }
        return metaDataServices;
    }
}
