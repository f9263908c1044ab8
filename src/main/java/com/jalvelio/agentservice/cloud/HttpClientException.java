package com.jalvelio.agentservice.cloud;

/**
 * The HTTP client could not be started or stopped.
 */
class HttpClientException extends RuntimeException {

	HttpClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
