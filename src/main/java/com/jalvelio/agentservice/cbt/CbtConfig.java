/*
 * Spring configuration that component-scans this package for the CBT beans.
 */
package com.jalvelio.agentservice.cbt;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class CbtConfig
{
}
