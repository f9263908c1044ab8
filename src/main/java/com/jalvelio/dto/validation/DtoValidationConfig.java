package com.jalvelio.dto.validation;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration that scans this package for components.
 */
@Configuration
@ComponentScan
public class DtoValidationConfig {
}
