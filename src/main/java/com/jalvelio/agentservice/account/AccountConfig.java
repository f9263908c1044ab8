/*
 * Spring configuration whose component scan registers the beans declared in this package.
 */
package com.jalvelio.agentservice.account;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class AccountConfig {

}
