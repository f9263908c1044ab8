/*
 * Registers as a Spring component a boolean setting under KEY whose default value is false.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

@Component
public class RemoteTunnelEnabledSetting extends BooleanSetting {

    public static final String KEY = "remote.tunnel.enabled";

    public RemoteTunnelEnabledSetting() {
        super(KEY, false);
    }
}
