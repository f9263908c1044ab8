package com.jalvelio.agentservice.mvc;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Spring MVC configuration of the web pages context. That context scans this package, which also
 * brings in its controllers.
 */
@Configuration
@EnableWebMvc
public class MvcConfig {
}
