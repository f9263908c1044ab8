package com.jalvelio.ui.app;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * A Spring configuration that component-scans this class's package and its subpackages.
 */
@Configuration
@ComponentScan
public class UiAppConfig
{

    
}
