/*
 * Registers inert versions of five Windows-only beans when NotWindowsCondition holds, so code that
 * injects them runs unchanged on other systems. Each bean method returns a shared constant or a
 * new object that reports the feature as absent.
 */
package com.jalvelio.service.config;

import com.jalvelio.service.config.conditions.NotWindowsCondition;
import com.jalvelio.service.generic.GenericVssFeature;
import com.jalvelio.service.hyperv.HyperVFeature;
import com.jalvelio.service.network.metered.MeteredConnection;
import com.jalvelio.service.systemstate.SystemStateFeature;
import com.talrotro.security.FileTrustVerifier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * The VSS writer features, the metered connection check and code signature checks exist only on
 * Windows; elsewhere their users get stand-ins that report them unsupported or trust nothing.
 */
@Configuration
@Conditional(NotWindowsCondition.class)
public class NotWindowsFeaturesConfig {

    @Bean
    public GenericVssFeature genericVssFeature() {
        return GenericVssFeature.UNSUPPORTED;
    }

    @Bean
    public SystemStateFeature systemStateFeature() {
        return new SystemStateFeature.Unsupported();
    }

    @Bean
    public HyperVFeature hyperVFeature() {
        return new HyperVFeature.Unsupported();
    }

    @Bean
    public MeteredConnection meteredConnection() {
        // Reports unsupported and never metered. BackupPreFlightChecks asks isSupported first, so
        // here it never skips a backup for a metered connection.
        return new MeteredConnection() {
            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public boolean isMeteredConnectionDetected() {
                return false;
            }
        };
    }

    @Bean
    public FileTrustVerifier fileTrustVerifier() {
        return FileTrustVerifier.NONE;
    }
}
