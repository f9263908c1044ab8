/*
 * Spring configuration that registers the components found by scanning this package and its
 * subpackages.
 */
package com.jalvelio.ui.images;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ImagesConfig {
}
