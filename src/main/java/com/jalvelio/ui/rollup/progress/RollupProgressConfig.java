/*
 * Spring configuration that component-scans this package, which registers the rollup progress
 * controller factory.
 */
package com.jalvelio.ui.rollup.progress;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class RollupProgressConfig {

}
