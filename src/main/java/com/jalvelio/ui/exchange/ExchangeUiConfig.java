/*
 * Spring configuration that component-scans this package to register its @Component classes.
 */
package com.jalvelio.ui.exchange;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ExchangeUiConfig {
}
