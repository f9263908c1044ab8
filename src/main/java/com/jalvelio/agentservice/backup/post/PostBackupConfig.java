/*
 * Spring configuration that component-scans this package, registering its setting and service
 * beans.
 */
package com.jalvelio.agentservice.backup.post;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class PostBackupConfig {

}
