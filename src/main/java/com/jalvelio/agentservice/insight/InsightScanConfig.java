/*
 * Spring configuration that component-scans this package to register its scheduling and scan
 * beans.
 */
package com.jalvelio.agentservice.insight;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class InsightScanConfig {

}
