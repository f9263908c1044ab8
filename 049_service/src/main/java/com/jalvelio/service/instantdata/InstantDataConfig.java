package com.jalvelio.service.instantdata;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the InstantData beans of this package and its services package.
 */
@Configuration
@ComponentScan
public class InstantDataConfig {
}
