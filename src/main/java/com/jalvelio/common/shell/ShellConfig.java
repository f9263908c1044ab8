/*
 * Registers a ShellFactory, built with the context's StringResource, and a ShellProcessor as
 * Spring beans.
 */
package com.jalvelio.common.shell;

import com.jalvelio.common.StringResource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The shell beans.
 */
@Configuration
public class ShellConfig {

    @Bean
    public ShellFactory shellFactory(StringResource strRes) {
        return new ShellFactory(strRes);
    }

    @Bean
    public ShellProcessor shellProcessor() {
        return new ShellProcessor();
    }
}
