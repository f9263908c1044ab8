/*
 * Builds a map from each injected setting's key to its default value written as a string, choosing
 * the conversion by the setting's concrete kind through a visitor. Spring injects the list of
 * Setting beans once, and getDefaultSettings walks it again on every call, returning a new map
 * each time.
 */
package com.jalvelio.agentservice.service;

import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.EnumSetting;
import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.Setting;
import com.jalvelio.settings.SettingVisitor;
import com.jalvelio.settings.StringSetting;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSettingsService {

    private final List<Setting> settings;

    @Autowired
    public DefaultSettingsService(List<Setting> settings) {
        this.settings = settings;
    }

    public Map<String, String> getDefaultSettings() {
        // A TreeMap sorts keys in natural string order, so the output order does not depend on the
        // order of the bean list; if two settings share a key, the one visited last wins.
        Map<String, String> map = Maps.newTreeMap();

        for (Setting setting : settings) {
            setting.accept(new SettingVisitor() {
                @Override
                public void visit(BooleanSetting setting) {
                    map.put(setting.getKey(), Boolean.toString(setting.getDefault()));
                }

                @Override
                public void visit(IntegerSetting setting) {
                    map.put(setting.getKey(), Integer.toString(setting.getDefault()));
                }

                @Override
                public void visit(LongSetting setting) {
                    map.put(setting.getKey(), Long.toString(setting.getDefault()));
                }

                @Override
                public void visit(StringSetting setting) {
                    // String defaults are stored as they are, while enum defaults use name(), the
                    // declared constant name, not toString().
                    map.put(setting.getKey(), setting.getDefault());
                }

                @Override
                public void visit(EnumSetting setting) {
                    map.put(setting.getKey(), setting.getDefault().name());
                }
            });
        }
        return map;
    }
}
