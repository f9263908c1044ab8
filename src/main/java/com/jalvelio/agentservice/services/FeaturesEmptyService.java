/*
 * Reports whether the configured features hold no settings in the account's setting store,
 * optionally leaving out the generic VSS feature. The feature list is optional in the context;
 * with no Feature beans it is empty, and isEmpty then returns true because allMatch on an empty
 * stream yields true.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.service.generic.GenericVssFeatureService;
import com.jalvelio.settings.SettingStore;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeaturesEmptyService {

    private final AccountSettingsManager accountSettingsManager;
    private final List<Feature> features;

    @Autowired
    FeaturesEmptyService(AccountSettingsManager accountSettingsManager, Optional<List<Feature>> features) {
        this.accountSettingsManager = accountSettingsManager;
        this.features = features.orElseGet(Collections::emptyList);
    }

    /**
     * @return boolean <code>true</code> if every feature is empty and <code>beta</code> is <code>true</code> OR
     * every feature except the Generic Vss Feature is empty and <code>beta</code> is <code>false</code>
     */
    public boolean isEmpty(boolean beta) {
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        Stream<Feature> stream;

        if (beta) {
            stream = features.stream();
        } else {
            // Outside beta, instances of GenericVssFeatureService, subclasses included, are
            // filtered out, so their contents do not affect the result.
            Predicate<Feature> predicate = GenericVssFeatureService.class::isInstance;
            stream = features.stream().filter(predicate.negate());
        }

        // allMatch stops at the first feature that reports it is not empty.
        return stream.allMatch(feature -> feature.isEmpty(settingStore));
    }
}
