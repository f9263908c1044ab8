/*
 * Spring configuration that scans this package for components and imports the throttle mapper
 * configuration so its beans are available here.
 */
package com.jalvelio.ui.throttle;

import com.jalvelio.mapper.throttle.ThrottleMapperConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({ThrottleMapperConfig.class})
public class UiThrottleConfig {


}
