package com.jalvelio.ui.backup.size;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for package
 */
@Configuration
@ComponentScan
public class SizeConfig {
}
