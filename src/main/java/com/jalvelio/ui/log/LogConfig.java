/*
 * Spring configuration that scans this package, registering its @Component renderers as beans.
 */
package com.jalvelio.ui.log;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class LogConfig {
    
}
