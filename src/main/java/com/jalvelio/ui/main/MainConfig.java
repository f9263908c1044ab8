package com.jalvelio.ui.main;

import com.jalvelio.common.file.FileService;
import com.jalvelio.ui.app.UiAppLocations;
import com.jalvelio.ui.model.BrandBundle;

import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class MainConfig {

    /**
     * The brand read from the local brand properties file, as UiMain reads it for the window.
     */
    @Bean
    BrandBundle brandBundle(FileService fileService, UiAppLocations locations) throws IOException {
        return new UiLocalBrandBundle.Loader(fileService).load(locations.getLocalBrandPropertiesFile());
    }
}
