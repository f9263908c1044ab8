/*
 * Spring configuration that component-scans this package, registering its annotated beans.
 */
package com.jalvelio.ui.files;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class FilesUiConfig {
}
