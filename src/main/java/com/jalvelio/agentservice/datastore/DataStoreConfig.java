/*
 * Spring configuration that component-scans this package, registering the scan scheduling
 * component and service beans.
 */
package com.jalvelio.agentservice.datastore;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class DataStoreConfig {

}
