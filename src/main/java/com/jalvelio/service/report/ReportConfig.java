package com.jalvelio.service.report;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the report beans of this package and its subpackages, such as the selection report.
 */
@Configuration
@ComponentScan
public class ReportConfig {
}
