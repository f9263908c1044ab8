/*
 * Builds the Hyper-V beans, and only when WindowsCondition matches. One HyperVFeatureService sits
 * on the shadow copy service and feeds the two other beans: createVssService turns it into the
 * backup VssService, and HyperVVssRestoreService uses it for restore.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.generic.GenericVssRestoreScenarioConfigurationFactory;
import com.jalvelio.service.generic.GenericVssToolkit;
import com.jalvelio.vss.VolumeShadowCopyService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * The Hyper-V feature on Windows, its part of the backup and its restore; other hosts get the
 * unsupported one.
 */
@Configuration
@Conditional(WindowsCondition.class)
public class HyperVFeatureConfig {

    @Bean
    public HyperVFeatureService hyperVFeature(VolumeShadowCopyService volumeShadowCopyService, StringResource strRes) {
        return new HyperVFeatureService(volumeShadowCopyService, strRes);
    }

    @Bean
    public VssService hyperVService(HyperVFeatureService hyperVFeature, GenericVssToolkit genericVssToolkit) {
        // The feature makes its own VssService from the generic toolkit, so the backup service is
        // tied to the same feature bean that the restore bean receives.
        return hyperVFeature.createVssService(genericVssToolkit);
    }

    @Bean
    public HyperVRestoreService hyperVRestoreService(HyperVFeatureService hyperVFeature,
            GenericVssRestoreScenarioConfigurationFactory genericVssRestoreScenarioConfigurationFactory) {
        // Exposed under the HyperVRestoreService interface type, so injection points ask for that
        // interface and receive the VSS-based implementation.
        return new HyperVVssRestoreService(hyperVFeature, genericVssRestoreScenarioConfigurationFactory);
    }
}
