/*
 * Builds a two-entry telemetry map for a setting store: one entry names the enabled features, the
 * other lists the settings whose values differ from their defaults. Feature services are injected
 * as Optionals, so an absent service adds nothing, while the local copy service is always
 * required. Both entries are joined into comma-separated strings, with NONE or DEFAULT when
 * nothing qualifies.
 */
package com.jalvelio.agentservice.settings;

import com.jalvelio.capita.services.CapitaFeatureService;
import com.jalvelio.service.exchange.ExchangeFeatureService;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.local.LocalFeatureService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.network.NetworkFeatureService;
import com.jalvelio.service.sql.SqlFeatureService;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.EnumSetting;
import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.Setting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.SettingVisitor;
import com.jalvelio.settings.StringSetting;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationInfoService {

    /**
     * Keys of the map returned by getTelemetry.
     */
    private static final String FEATURES = "Features";
    private static final String SETTINGS = "Settings";
    /* All the changeable settings */
    private final List<Setting> settingList;
    /* All enrolled features */
    private final Optional<FsrFeature> fsrFeatureService;
    private final Optional<ExchangeFeatureService> exchangeFeatureService;
    private final Optional<SqlFeatureService> sqlFeatureService;
    private final Optional<LocalFeatureService> localFeatureService;
    private final Optional<NetworkFeatureService> networkFeatureService;
    private final Optional<CapitaFeatureService> capitaFeatureService;
    private final LocalCopyFeatureService localCopyFeatureService;

    @Autowired
    public ApplicationInfoService(List<Setting> settingList, Optional<FsrFeature> fsrFeatureService, Optional<ExchangeFeatureService> exchangeFeatureService, Optional<SqlFeatureService> sqlFeatureService, Optional<LocalFeatureService> localFeatureService, Optional<NetworkFeatureService> networkFeatureService, Optional<CapitaFeatureService> capitaFeatureService, LocalCopyFeatureService localCopyFeatureService) {
        this.settingList = settingList;
        this.fsrFeatureService = fsrFeatureService;
        this.exchangeFeatureService = exchangeFeatureService;
        this.sqlFeatureService = sqlFeatureService;
        this.localFeatureService = localFeatureService;
        this.networkFeatureService = networkFeatureService;
        this.capitaFeatureService = capitaFeatureService;
        this.localCopyFeatureService = localCopyFeatureService;
    }

    /**
     * Each call reads the store afresh and returns a new mutable map.
     */
    public Map<String, String> getTelemetry(SettingStore store) {
        final HashMap<String, String> telemetry = Maps.newHashMap();

        telemetry.put(FEATURES, getConfiguredFeatures(store));
        telemetry.put(SETTINGS, getConfiguredSettings(store));
        return telemetry;
    }

    private String getConfiguredFeatures(SettingStore store) {
        final Set<String> features = Sets.newHashSet();
        // Enabled services contribute their internal names; the local and network services below
        // instead add fixed labels when they are not empty for the store.
        this.fsrFeatureService.ifPresent(fsr -> {
            if (fsr.isEnabled(store)) {
                features.add(fsr.getInternalName());
            }
        });
        this.exchangeFeatureService.ifPresent(exchange -> {
            if (exchange.isEnabled(store)) {
                features.add(exchange.getInternalName());
            }
        });
        this.sqlFeatureService.ifPresent(sql -> {
            if (sql.isEnabled(store)) {
                features.add(sql.getInternalName());
            }
        });
        this.localFeatureService.ifPresent(local -> {
            if (!local.isEmpty(store)) {
                features.add("FILES");
            }
        });
        this.networkFeatureService.ifPresent(network -> {
            if (!network.isEmpty(store)) {
                features.add("NETWORK");
            }
        });
        // CAPITA is added whenever transfer modules are present, without checking any enabled
        // flag.
        this.capitaFeatureService.ifPresent(capita -> {
            capita.getTransferModules().ifPresent(model -> {
                features.add("CAPITA");
            });
        });
        if (this.localCopyFeatureService.isEnabled()) {
            features.add(this.localCopyFeatureService.getInternalName());
        }
        // Names come from a HashSet, so their order in the joined string is not fixed; an empty
        // set gives NONE.
        return features.stream()
                .reduce((s1, s2) -> s1.concat(", ").concat(s2))
                .orElse("NONE");
    }

    private String getConfiguredSettings(SettingStore store) {
        // A TreeMap sorts the reported settings by key, so the output order is stable.
        final Map<String, String> settings = Maps.newTreeMap();
        for (Setting setting : this.settingList) {
            setting.accept(new SettingVisitor() {
                @Override
                public void visit(BooleanSetting setting) {
                    boolean settingValue = setting.getValue(store);
                    // Only values that differ from the setting's default are recorded.
                    if (setting.getDefault() != settingValue) {
                        settings.put(setting.getKey(), Boolean.toString(settingValue));
                    }
                }

                @Override
                public void visit(IntegerSetting setting) {
                    Integer settingValue = setting.getValue(store);
                    if (setting.getDefault() != settingValue.intValue()) {
                        settings.put(setting.getKey(), Integer.toString(settingValue));
                    }
                }

                @Override
                public void visit(LongSetting setting) {
                    Long settingValue = setting.getValue(store);
                    if (setting.getDefault() != settingValue.longValue()) {
                        settings.put(setting.getKey(), Long.toString(settingValue));
                    }
                }

                @Override
                public void visit(StringSetting setting) {
                    String settingValue = setting.getValue(store);
                    // Strings are compared ignoring case, so a value differing from the default
                    // only in case is not reported.
                    if (!setting.getDefault().equalsIgnoreCase(settingValue)) {
                        settings.put(setting.getKey(), settingValue);
                    }
                }

                @Override
                public void visit(EnumSetting setting) {
                    Enum settingValue = setting.getValue(store);
                    // Objects.equals also handles a null default; a reported enum is written by
                    // its constant name.
                    if (!Objects.equals(setting.getDefault(), settingValue)) {
                        settings.put(setting.getKey(), settingValue.name());
                    }
                }
            });
        }
        // Example: entries a=1 and b=true become "a=1, b=true"; with no differing settings the
        // result is DEFAULT.
        return settings.entrySet().stream()
                .map(entry -> entry.getKey().concat("=").concat(entry.getValue()))
                .reduce((s1, s2) -> s1.concat(", ").concat(s2))
                .orElse("DEFAULT");
    }

}
