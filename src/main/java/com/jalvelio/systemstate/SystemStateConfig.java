package com.jalvelio.systemstate;

import com.jalvelio.common.vss.VssService;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.generic.GenericVssRestoreScenarioConfigurationFactory;
import com.jalvelio.service.generic.GenericVssToolkit;
import com.jalvelio.service.systemstate.SystemStateFeatureService;
import com.jalvelio.service.systemstate.SystemStateRestoreService;
import com.jalvelio.service.systemstate.SystemStateVssRestoreService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the system state beans: the cleanup of this package and the restore services of the
 * service's system state package, and on Windows the system state's part of the backup and its
 * restore.
 */
@Configuration
@ComponentScan(basePackages = {"com.jalvelio.systemstate", "com.jalvelio.service.systemstate"})
public class SystemStateConfig {

    @Bean
    @Conditional(WindowsCondition.class)
    public VssService systemStateService(SystemStateFeatureService systemStateFeature, GenericVssToolkit genericVssToolkit) {
        return systemStateFeature.createVssService(genericVssToolkit);
    }

    @Bean
    @Conditional(WindowsCondition.class)
    public SystemStateRestoreService.Factory systemStateRestoreServiceFactory(SystemStateFeatureService systemStateFeature,
            GenericVssRestoreScenarioConfigurationFactory genericVssRestoreScenarioConfigurationFactory) {
        return () -> new SystemStateVssRestoreService(systemStateFeature, genericVssRestoreScenarioConfigurationFactory);
    }
}
