/*
 * Spring configuration that registers the annotated components of this package and its
 * subpackages.
 */
package com.jalvelio.ui.wizard.account;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration()
@ComponentScan
public class AccountWizardConfig {
}
