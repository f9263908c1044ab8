/*
 * Spring configuration that component-scans this package, so its annotated classes become beans.
 */
package com.jalvelio.ui.folders;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class WorkingFoldersConfig {
}
