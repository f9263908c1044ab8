/*
 * A Spring configuration that scans this package for components and builds the NetworkModelIO
 * bean. That bean gets the shared file service, the JSON mapper, the tree path factory and the
 * location of the network model file.
 */
package com.jalvelio.service.network;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.service.config.ApplicationPath;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class NetworkFeatureConfig {

    @Bean
    public NetworkModelIO networkModelIO(
            final FileService fileService,
            final ApplicationPath applicationPath,
            final ObjectMapper objectMapper,
            final TreePathFactory treePathFactory) {

        return new NetworkModelIO(
                fileService,
                objectMapper,
                () -> applicationPath.get().resolve("NetworkModel.json"),
                treePathFactory
        );
    }
}
