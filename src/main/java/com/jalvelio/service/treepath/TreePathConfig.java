package com.jalvelio.service.treepath;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.disk.StorageSystemService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Provides the tree path factory of the storage system service chosen at startup to the beans
 * that take it as {@link TreePathFactory}. It is the same instance as the main context's one, so
 * it is primary where both match a type.
 */
@Configuration
public class TreePathConfig {

    @Bean
    @Primary
    public TreePathFactory commonTreePathFactory(StorageSystemService storageSystemService) {
        return storageSystemService.getTreePathFactory();
    }
}
