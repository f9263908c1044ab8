package com.jalvelio.service.insight;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the scan analysis beans of this package and its subpackages (index, services).
 */
@Configuration
@ComponentScan
public class ScanAnalysisConfig {
}
