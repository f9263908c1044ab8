/*
 * Spring configuration whose component scan registers the components of this package.
 */
package com.jalvelio.agentservice.logging;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class LoggingConfig {

}
