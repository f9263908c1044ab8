/*
 * Reports the feature selection under /features, either as the full features model or as a single
 * flag saying whether the selection is empty. Each endpoint passes an optional beta switch to its
 * own service.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.services.FeaturesEmptyService;
import com.jalvelio.agentservice.services.FeaturesService;
import com.jalvelio.dto.features.FeaturesModel;

import io.swagger.v3.oas.annotations.Parameter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/features")
public class FeaturesController {

    private final FeaturesService featuresService;
    private final FeaturesEmptyService featuresEmptyService;

    @Autowired
    public FeaturesController(FeaturesService featuresService, FeaturesEmptyService featuresEmptyService) {
        this.featuresService = featuresService;
        this.featuresEmptyService = featuresEmptyService;
    }

    @GetMapping
    public FeaturesModel getFeatures(@RequestParam(value = "beta", defaultValue = "false") @Parameter(hidden = true) boolean beta) {
        return featuresService.getFeatures(beta);
    }

    @GetMapping("/empty")
    public boolean isFeatureSelectionEmpty(@RequestParam(value = "beta", defaultValue = "false") @Parameter(hidden = true) boolean beta) {
        return featuresEmptyService.isEmpty(beta);
    }
}
