/*
 * Spring configuration that registers the components of this package through component scanning.
 */
package com.jalvelio.agentservice.backup.browse.prep;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class RestoreSourcePreparationConfig {
}
