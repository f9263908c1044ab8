package com.jalvelio.ui.app;

import com.jalvelio.shared.flags.BetaFeatureFlag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Beta features shown in the UI: all of them when the UI runs in developer mode (-beta), else
 * those whose flag is switched on.
 */
@Component
public class UiDeveloperMode {

    /**
     * Posted when the set of enabled features changed.
     */
    public static class ChangeEvent {
        private final UiDeveloperMode featureFlags;

        public ChangeEvent(UiDeveloperMode featureFlags) {
            this.featureFlags = featureFlags;
        }

        public UiDeveloperMode getFeatureFlags() {
            return featureFlags;
        }
    }

    private final boolean developerMode;

    @Autowired
    public UiDeveloperMode(UiAppArguments arguments) {
        this.developerMode = arguments.isDeveloperMode();
    }

    public boolean isFeatureEnabled(BetaFeatureFlag flag) {
        return developerMode || flag.isEnabled();
    }
}
