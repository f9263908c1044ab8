/*
 * Spring configuration that component-scans this package so that its conditional network services
 * get registered.
 */
package com.jalvelio.agentservice.network;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class NetworkConfig {

}
