package com.jalvelio.common.feature;

import com.jalvelio.service.generic.GenericVssFeatureConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The features every installation has, whatever its platform features: the generic VSS writer
 * selection.
 */
@Configuration
@Import(GenericVssFeatureConfig.class)
public class FeatureConfig {
}
