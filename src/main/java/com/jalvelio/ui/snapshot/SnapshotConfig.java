/*
 * Spring configuration that component-scans this package, registering its annotated action beans.
 */
package com.jalvelio.ui.snapshot;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SnapshotConfig {


}
