/*
 * Spring configuration that registers this package's components by scanning.
 */
package com.jalvelio.ui.account;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class AccountConfig {

}
