package com.jalvelio.service;

import com.jalvelio.service.config.NotWindowsFeaturesConfig;
import com.jalvelio.service.config.PlatformInfoFactoryConfig;
import com.jalvelio.service.exchange.ExchangeFeatureConfig;
import com.jalvelio.service.hyperv.HyperVFeatureConfig;
import com.jalvelio.service.sql.SqlFeatureConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Brings in the features that depend on the host platform: the platform information and the
 * Windows-only SQL Server, Exchange and Hyper-V features, whose own conditions decide whether
 * they apply, and the stand-ins for the Windows-only VSS writer features on other hosts.
 */
@Configuration
@Import({PlatformInfoFactoryConfig.class, SqlFeatureConfig.class, ExchangeFeatureConfig.class, HyperVFeatureConfig.class,
        NotWindowsFeaturesConfig.class})
public class PlatformFeaturesConfig {
}
