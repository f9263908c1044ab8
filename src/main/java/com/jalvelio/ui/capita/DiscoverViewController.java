/*
 * Passes the injected string resource, event bus, request service and REST access on to
 * CapitaViewController unchanged, adding only CapitaModule.DISCOVER. FmsViewController does the
 * same with FMS, so the two differ only in that module value.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Spring bean that ties the shared view controller to the DISCOVER module. All behaviour is inherited.
 */
@Component
public class DiscoverViewController extends CapitaViewController {

    @Autowired
    DiscoverViewController(StringResource strRes, EventBus eventBus, AsyncRequestService requestService, RestTemplate restTemplate,
            RestEndPoint restEndPoint) {
        super(strRes, CapitaModule.DISCOVER, eventBus, requestService, restTemplate, restEndPoint);
    }

}
