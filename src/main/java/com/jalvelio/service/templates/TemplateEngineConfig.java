package com.jalvelio.service.templates;

import com.jalvelio.service.email.TemplateEngineFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the factory of the HTML template engines, such as the email one.
 */
@Configuration
public class TemplateEngineConfig {

    @Bean
    public TemplateEngineFactory templateEngineFactory() {
        return new TemplateEngineFactory();
    }
}
