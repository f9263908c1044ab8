/*
 * Spring configuration that component-scans this package, which registers the progress controller
 * factory.
 */
package com.jalvelio.ui.restore.progress;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class RestoreProgressConfig {
}
