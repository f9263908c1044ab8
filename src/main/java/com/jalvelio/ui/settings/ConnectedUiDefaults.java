/*
 * Fetches a DefaultsDto from the backend's /defaults resource through the injected RestTemplate.
 * Any RestClientException is wrapped in CouldNotLoadDefaultsException, so callers handle a single
 * failure type.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.dto.account.DefaultsDto;
import com.jalvelio.ui.rest.RestEndPoint;

import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ConnectedUiDefaults {
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    public ConnectedUiDefaults(RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    /**
     * Each call sends a fresh GET, and nothing is cached between calls.
     */
    public DefaultsDto getDefaults() {
        try {
            return restTemplate.getForObject(restEndPoint.getBaseUri() + "/defaults", DefaultsDto.class);
        } catch (RestClientException ex) {
            throw new CouldNotLoadDefaultsException(ex);
        }
    }
}
