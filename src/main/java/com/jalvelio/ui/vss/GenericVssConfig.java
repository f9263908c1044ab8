/*
 * Component-scans its own package, so Spring picks up this package's beans.
 */
package com.jalvelio.ui.vss;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class GenericVssConfig {
}
