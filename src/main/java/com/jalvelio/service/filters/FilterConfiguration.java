/*
 * Spring configuration that scans this package for components. It also defines the
 * FilterLegacyPath bean as filters.properties under the application path.
 */
package com.jalvelio.service.filters;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.time.TimeService;
import com.jalvelio.service.config.ApplicationPath;
import com.jalvelio.service.filters.model.legacy.FilterLegacyPath;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class FilterConfiguration {

    @Autowired
    public FilterModelPath filterModelPath;
    @Autowired
    public FileService fileService;
    @Autowired
    public TimeService timeService;
    @Autowired
    public ObjectMapper objectMapper;

    @Bean
    public FilterLegacyPath filtersLegacyPath(ApplicationPath applicationPath) {
        // The lambda calls applicationPath.get() each time the legacy path is asked for, so the
        // path is resolved on demand rather than at bean creation.
        return () -> applicationPath.get().resolve("filters.properties");
    }
}
