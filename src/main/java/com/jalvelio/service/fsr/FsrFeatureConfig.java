package com.jalvelio.service.fsr;

import com.jalvelio.service.config.conditions.WindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

/**
 * Registered only on Windows, so the scanned feature components exist only there. The scan keeps to
 * this package, whose FsrFeatureService FullSystemBackupController uses; the sub-packages hold a later
 * version of the feature, whose Linux side LinuxFsrFeatureConfig registers.
 */
@Configuration
@Conditional(WindowsCondition.class)
@ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX,
        pattern = "com\\.jalvelio\\.service\\.fsr\\.\\w+\\..*"))
public class FsrFeatureConfig
{
    /**
     * The model is read from disk once, here; later changes go through the shared editor.
     */
    @Bean
    public FsrModelEditor fsrModelEditor(FsrModelIO modelIO)
    {
        return new FsrModelEditor(modelIO.loadApplicationModel());
    }
}
