/*
 * Spring configuration that registers components found by scanning its package.
 */
package com.jalvelio.agentservice.size;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SizeConfig {
}
