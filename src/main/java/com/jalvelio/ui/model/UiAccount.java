/*
 * Reads the account resource at the REST endpoint's base URI with a RestTemplate. One call only
 * probes whether the resource is reachable; the other maps the body into an AccountDto. Client
 * errors become false or an empty Optional instead of being thrown.
 */
package com.jalvelio.ui.model;

import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.ui.rest.RestEndPoint;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class UiAccount {
    private static final Logger LOGGER = LoggerFactory.getLogger(UiAccount.class);

    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    public UiAccount(RestTemplate restTemplate, RestEndPoint restEndPoint) {
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    public boolean isConnected() {
        try {
            // The body is discarded. Any RestClientException, including error statuses, counts as
            // not connected and is not logged.
            this.restTemplate.getForObject(restEndPoint.getBaseUri() + "/account", String.class);
            return true;
        } catch (RestClientException ex) {
            return false;
        }
    }

    public Optional<AccountDto> getInfo() {
        try {
            // An empty body yields null, which is wrapped as an empty Optional.
            return Optional.ofNullable(this.restTemplate.getForObject(restEndPoint.getBaseUri() + "/account", AccountDto.class));
        } catch (RestClientException ex) {
            LOGGER.error("Could not load account", ex);
            return Optional.empty();
        }
    }
}
