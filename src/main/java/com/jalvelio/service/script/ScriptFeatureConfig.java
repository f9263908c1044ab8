/*
 * Spring configuration that wires the script feature: ScriptModelIO reads and writes the stored
 * model, ScriptFeatureService is built on it, and ScriptService is built on that service. The
 * other arguments come from beans elsewhere in the context, and Spring derives the creation order
 * from these parameters.
 */
package com.jalvelio.service.script;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ScriptFeatureConfig {

    @Bean
    public ScriptModelIO scriptModelIO(TreePathFactory treePathFactory,
                                       ObjectMapper objectMapper,
                                       FileService fileService,
                                       StringResource stringResource) {
        return new ScriptModelIO(treePathFactory, objectMapper, fileService, stringResource);
    }

    @Bean
    public ScriptFeatureService scriptFeatureService(ScriptModelIO scriptModelIO) {
        return new ScriptFeatureService(scriptModelIO);
    }

    @Bean
    public ScriptService scriptService(ScriptFeatureService scriptFeatureService,
                                       StringResource stringResource,
                                       TreePathFactory treePathFactory) {
        return new ScriptService(scriptFeatureService, stringResource, treePathFactory);
    }
}
