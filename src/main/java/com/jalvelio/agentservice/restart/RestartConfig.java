/*
 * Spring configuration for restart support: it registers components found in its own package,
 * imports the three listed library classes as beans, and adds one RestartService bean.
 */
package com.jalvelio.agentservice.restart;

import com.talrotro.restart.RestartPendingToken;
import com.talrotro.restart.RestartService;
import com.talrotro.restart.UnsupportedRestartService;
import com.talrotro.win32.Win32PrivilegesService;
import com.talrotro.win32.Win32RestartService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Configuration;

/**
 * Component scanning here registers the restart package's components, including
 * RestartTaskFactory, and the system's restart service.
 */
@Configuration
@ComponentScan
@Import({ Win32RestartService.class, Win32PrivilegesService.class, RestartPendingToken.class })
public class RestartConfig {

    // Spring names this bean restartService after the method and, in the default singleton scope,
    // calls it once and shares the result.
    @Bean
    public RestartService restartService() {
        // Built with no arguments, so this bean draws on none of the imported classes.
        return new UnsupportedRestartService();
    }
}
