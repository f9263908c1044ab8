/*
 * Component scanning from this package registers both panel factories and RestoreModel.
 */
package com.jalvelio.ui.restore;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class RestoreConfig {
}
