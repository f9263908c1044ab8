/*
 * Spring configuration that scans its own package, because an empty scan list falls back to the
 * package of this class.
 */
package com.jalvelio.ui.splash;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan( {} )
public class SplashConfig
{
}
