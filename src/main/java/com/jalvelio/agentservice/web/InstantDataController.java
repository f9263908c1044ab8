/*
 * Exposes instant data under /instantdata: two GET checks report whether it is supported and
 * whether it is licensed, and a POST asks the service to prepare a launch for the posted request.
 * A successful launch returns the prepared model as 200.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;
import com.jalvelio.service.instantdata.InstantDataService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/instantdata")
public class InstantDataController {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataController.class);

    private final InstantDataService instantDataService;

    @Autowired
    public InstantDataController(InstantDataService instantDataService) {
        this.instantDataService = instantDataService;
    }

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isInstantDataSupported() {
        return instantDataService.isSupported();
    }

    @RequestMapping(value = "/licensed", method = RequestMethod.GET)
    public boolean isInstantDataLicensed() {
        return instantDataService.isLicensed();
    }

    @RequestMapping(value = "/launch", method = RequestMethod.POST)
    public ResponseEntity<InstantDataLaunchModel> launchInstantData(@RequestBody InstantDataLaunchRequestModel model) {
        try {
            InstantDataLaunchModel instantData = instantDataService.getInstantData(model);
            return ResponseEntity.ok(instantData);
        } catch (InstantDataService.InstantDataPrepareException e) {
            // Only the service's prepare failure is caught, logged and turned into a bare 500 with
            // no body; any other exception propagates to Spring's own handling.
            LOGGER.error(e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
