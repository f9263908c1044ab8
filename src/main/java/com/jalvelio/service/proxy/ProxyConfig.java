/*
 * Registers the proxy beans: ProxyModelIO, which reads and writes the proxy settings under the
 * config path, and ProxyModelFeatureService built on it. The component scan picks up this
 * package's components, such as the authentication converter that needs the ProxyModelIO bean.
 */
package com.jalvelio.service.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Wires the proxy settings: their file, the feature service and the converters of this package.
 */
@Configuration
@ComponentScan
public class ProxyConfig {

    /**
     * The authentication service factory is handed to the IO, which stores the log-on encrypted.
     */
    @Bean
    public ProxyModelIO proxyModelIO(ConfigPath configPath, FileService fileService, ObjectMapper objectMapper,
                                     AuthenticationServiceFactory authenticationServiceFactory) {
        return new ProxyModelIO(configPath, fileService, objectMapper, authenticationServiceFactory);
    }

    /**
     * Shares the same ProxyModelIO bean, so the feature service and the converters read one
     * settings file.
     */
    @Bean
    public ProxyModelFeatureService proxyModelFeatureService(ProxyModelIO proxyModelIO, TreePathFactory treePathFactory,
                                                             StringResource strRes) {
        return new ProxyModelFeatureService(proxyModelIO, treePathFactory, strRes);
    }
}
