package com.jalvelio.service.insight;

import com.jalvelio.service.datastore.DataStoreQueryService;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the scan analysis beans of this package and its subpackages (index, services), and the
 * queries over the data store.
 */
@Configuration
@ComponentScan(basePackageClasses = {ScanAnalysisConfig.class, DataStoreQueryService.class})
public class ScanAnalysisConfig {
}
