/*
 * Defines the FileSystemView bean as a proxy that browses the service's machine over REST, so any
 * chooser built on this view lists that machine's files.
 */
package com.jalvelio.ui.filechooser;

import com.jalvelio.ui.images.UiImages;
import com.jalvelio.ui.rest.RestEndPoint;

import javax.swing.filechooser.FileSystemView;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * File choosers browse the service's machine through its browse endpoints.
 */
@Configuration
public class FileChooserConfig {

    @Bean
    FileSystemView fileSystemView(RestEndPoint restEndPoint, RestTemplate restTemplate, UiImages uiImages) {
        // The browse root is the endpoint's base URI with "/browse/" appended by plain
        // concatenation.
        return new ProxyFileSystemView(restEndPoint.getBaseUri() + "/browse/", restTemplate, uiImages);
    }
}
