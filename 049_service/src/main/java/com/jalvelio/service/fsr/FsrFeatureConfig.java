package com.jalvelio.service.fsr;

import com.jalvelio.service.config.conditions.WindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Registered only on Windows, so the scanned feature components exist only there.
 */
@Configuration
@Conditional(WindowsCondition.class)
@ComponentScan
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
