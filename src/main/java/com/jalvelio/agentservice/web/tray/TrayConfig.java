/*
 * Registers the bean that gives TrayControllerService the application version, taken from the long
 * client version in ApplicationInfo.
 */
package com.jalvelio.agentservice.web.tray;

import com.jalvelio.shared.app.ApplicationInfo;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TrayConfig {
    private final ApplicationInfo applicationInfo;

    TrayConfig(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    @Bean
    TrayControllerService.ApplicationVersionSupplier getApplicationVersionSupplier() {
        // The lambda asks ApplicationInfo on each call instead of capturing the version once.
        return () -> applicationInfo.getLongClientVersion();
    }
}
