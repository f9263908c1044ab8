package com.jalvelio.ui.wizard;

import com.jalvelio.ui.wizard.backup.BackupWizardConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Spring configuration for the generic wizard component.
 */
@Configuration
@ComponentScan
@Import(BackupWizardConfig.class)
public class WizardConfig {
}
