/*
 * Spring configuration that component-scans this package, registering its @Component views,
 * controllers and service.
 */
package com.jalvelio.ui.networks;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class AddNetworkVolumeUiConfig {
}
