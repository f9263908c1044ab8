/*
 * Spring configuration that registers the components found in this package by scanning.
 */
package com.jalvelio.ui.restore.setup;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class RestoreSetupConfig
{
}
