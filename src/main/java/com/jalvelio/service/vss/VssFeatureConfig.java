package com.jalvelio.service.vss;

import com.jalvelio.service.config.conditions.WindowsCondition;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Registered only on Windows: the VSS provider chosen for each volume, which the Win32 shadow copy
 * service asks for through VssFeatureService.
 */
@Configuration
@Conditional(WindowsCondition.class)
@ComponentScan
public class VssFeatureConfig {
}
