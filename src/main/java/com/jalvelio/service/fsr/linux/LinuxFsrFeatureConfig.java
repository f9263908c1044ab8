/*
 * Spring configuration that is active only when LinuxCondition matches. It scans its own package
 * and the package of the shared FsrModelIO for components, and adds one bean supplying Linux full
 * system backup information.
 */
package com.jalvelio.service.fsr.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.linux.LinuxFsbSystemInfo;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.service.fsr.common.FsrModelIO;
import com.jalvelio.system.linux.LinuxFsbSystemInfoSupplier;
import com.jalvelio.system.linux.LinuxInfoSupplier;
import com.jalvelio.system.linux.LinuxVersionSupplier;

import java.util.function.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the Linux feature and the model services it shares with Windows, on Linux only.
 */
@Configuration
@Conditional(LinuxCondition.class)
@ComponentScan(basePackageClasses = { LinuxFsrFeatureConfig.class, FsrModelIO.class })
public class LinuxFsrFeatureConfig {

    @Bean
    public Supplier<LinuxFsbSystemInfo> linuxFsbSystemInfoSupplier(StringResource stringResource) {
        // Builds the supplier chain by hand: a version supplier and the string resource feed the
        // Linux info supplier, which in turn feeds the LinuxFsbSystemInfo supplier.
        return new LinuxFsbSystemInfoSupplier(new LinuxInfoSupplier(new LinuxVersionSupplier(), stringResource));
    }
}
