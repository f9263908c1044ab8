/*
 * Turns the body of a failed REST response into an ErrorInfo with the injected Jackson mapper.
 * Callers get a Parser from parser() and call parse for each exception. Every failure ends in an
 * empty Optional rather than a thrown exception.
 */
package com.jalvelio.ui.rest;

import com.jalvelio.validation.response.ErrorInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientResponseException;

/**
 * Reads the {@link ErrorInfo} body that the service sends with an error status.
 */
@Component
public class RestErrorInfoUtilities {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestErrorInfoUtilities.class);

    private final ObjectMapper objectMapper;

    public RestErrorInfoUtilities(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Each call returns a new Parser; it holds no state beyond the outer mapper.
     */
    public Parser parser() {
        return new Parser();
    }

    public class Parser {
        /**
         * Private, so parser() is the only way to get an instance.
         */
        private Parser() {
        }

        /**
         * Empty when the response has no body or the body is not an error info.
         */
        public Optional<ErrorInfo> parse(RestClientResponseException ex) {
            String body = ex.getResponseBodyAsString();
            if (Strings.isNullOrEmpty(body)) {
                return Optional.empty();
            }
            try {
                // Wrapped with ofNullable because Jackson returns null when the body is the JSON
                // literal null.
                return Optional.ofNullable(objectMapper.readValue(body, ErrorInfo.class));
            } catch (IOException e) {
                LOGGER.debug("Error response body is not an error info: {}", body, e);
                return Optional.empty();
            }
        }
    }
}
