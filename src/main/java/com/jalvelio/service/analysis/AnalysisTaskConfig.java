/*
 * Spring configuration that picks up components in this package.
 */
package com.jalvelio.service.analysis;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class AnalysisTaskConfig {
}
