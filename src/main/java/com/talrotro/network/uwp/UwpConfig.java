package com.talrotro.network.uwp;

import com.jalvelio.common.shell.ShellProcessor;
import com.jalvelio.service.network.metered.MeteredConnection;
import com.sun.jna.Platform;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Tells whether the host's internet connection is metered, from the Windows connection profile.
 * Other systems do not report it.
 */
@Configuration
public class UwpConfig {

    @Bean
    public MeteredConnection meteredConnection(ShellProcessor shellProcessor) {
        ConnectionProfileReader reader = new ConnectionProfileReader(shellProcessor);
        return new MeteredConnection() {
            @Override
            public boolean isSupported() {
                return Platform.isWindows();
            }

            /**
             * Metered when the connection is charged by volume (fixed or variable cost), roams, or
             * is over its data limit.
             */
            @Override
            public boolean isMeteredConnectionDetected() {
                if (!isSupported()) {
                    return false;
                }
                return reader.read()
                        .map(profile -> profile.getCostType() == CostType.FIXED || profile.getCostType() == CostType.VARIABLE
                                || profile.isRoaming() || profile.isOverDataLimit())
                        .orElse(false);
            }
        };
    }
}
