/*
 * Loads every setting's default value once at startup from /settings/default into an immutable
 * map, then answers typed lookups from that map. A name with no default is logged and raised as
 * NoDefaultValueAvailableException.
 */
package com.jalvelio.ui.settings;

import com.jalvelio.ui.StartupFailedException;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class ConnectedUiSettingsDefaults implements UiSettingsDefaults {
    private static final Logger log = LoggerFactory.getLogger(ConnectedUiSettingsDefaults.class);
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private Map<String, String> defaults;

    public ConnectedUiSettingsDefaults(RestTemplate restTemplate, RestEndPoint restEndPoint) {
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    /**
     * If the backend cannot be reached, startup is aborted with StartupFailedException rather than
     * leaving the map unset.
     */
    @PostConstruct
    private void populateDefaults() {
        try {
            Map<String, String> defaults = restTemplate.getForObject(restEndPoint.getBaseUri() + "/settings/default", Map.class);
            this.defaults = ImmutableMap.copyOf(defaults);
        } catch (RestClientException ex) {
            throw new StartupFailedException("ui.backup.service.not.running","Backup service not running", ex);
        }
    }

    public boolean getBoolean(String name) {
        // parseBoolean yields true only for "true", ignoring case. For example, "yes" gives false.
        return Boolean.parseBoolean(getString(name));
    }

    public int getInteger(String name) {
        // A non-numeric default such as "10k" makes parseInt throw NumberFormatException.
        return Integer.parseInt(getString(name));
    }

    public String getString(String name) {
        String result = defaults.get(name);

        if (null == result) {
            log.error("No default value for setting \"{}\"", name);

            throw new NoDefaultValueAvailableException(name);
        }

        return result;
    }
}
