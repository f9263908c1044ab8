package com.jalvelio.service.profile;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the profile beans of this package.
 */
@Configuration
@ComponentScan
public class ProfileConfig {
}
