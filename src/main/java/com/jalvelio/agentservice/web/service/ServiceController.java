/*
 * Exposes one DELETE endpoint under /service that asks every injected ConfigurableFeature bean to
 * reset itself and then answers 204 No Content. @Hidden keeps the endpoint out of the generated
 * OpenAPI description.
 */
package com.jalvelio.agentservice.web.service;

import com.jalvelio.service.features.ConfigurableFeature;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Hidden
@RestController
@RequestMapping("/service")
public class ServiceController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceController.class);

    private final List<ConfigurableFeature> configurableFeatures;

    @Autowired
    public ServiceController(List<ConfigurableFeature> configurableFeatures) {
        this.configurableFeatures = configurableFeatures;
    }

    @DeleteMapping
    public ResponseEntity<?> reset() {
        LOGGER.debug("Resetting configurable features");
        // Spring fills the list with all ConfigurableFeature beans, and they reset in list order.
        // An exception from any one stops the remaining resets and skips the 204 reply.
        configurableFeatures.forEach(ConfigurableFeature::reset);

        return ResponseEntity.noContent()
                .build();
    }
}
