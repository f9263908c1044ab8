/*
 * Spring configuration that is only loaded when WindowsCondition matches, and that component-scans
 * its own package, which registers WindowsInstallationUpdateService. It declares no bean methods;
 * its four collaborators are field-injected by @Autowired.
 */
package com.jalvelio.service.installation;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandedApplicationInfo;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.shared.app.ApplicationInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
@Conditional(WindowsCondition.class)
public class InstallationConfig {

    @Autowired
    private StringResource strRes;

    @Autowired
    private WindowsRegistryService windowsRegistryService;

    @Autowired
    private ApplicationInfo applicationInfo;
    
    @Autowired
    private BrandedApplicationInfo brandedApplicationInfo;
}
