/*
 * Spring configuration that component-scans this package, registering the brand beans defined
 * here.
 */
package com.jalvelio.agentservice.brand;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BrandConfig
{

}
