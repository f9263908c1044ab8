package com.jalvelio.service.hyperv;

import com.jalvelio.common.StringResource;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.vss.VolumeShadowCopyService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * The Hyper-V feature on Windows; other hosts get the unsupported one.
 */
@Configuration
@Conditional(WindowsCondition.class)
public class HyperVFeatureConfig {

    @Bean
    public HyperVFeatureService hyperVFeature(VolumeShadowCopyService volumeShadowCopyService, StringResource strRes) {
        return new HyperVFeatureService(volumeShadowCopyService, strRes);
    }
}
