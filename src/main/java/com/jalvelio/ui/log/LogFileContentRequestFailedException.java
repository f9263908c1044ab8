package com.jalvelio.ui.log;

import org.springframework.web.client.RestClientException;

/**
 * The service could not deliver a part of a log's content; the cause is the failed request.
 */
class LogFileContentRequestFailedException extends Exception {

    LogFileContentRequestFailedException(RestClientException cause) {
        super(cause);
    }

    @Override
    public synchronized RestClientException getCause() {
        return (RestClientException) super.getCause();
    }
}
