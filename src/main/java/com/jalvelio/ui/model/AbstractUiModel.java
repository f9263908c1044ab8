/*
 * Base for models that call the REST service, turning a client-error response into the ErrorInfo
 * carried in its JSON body.
 */
package com.jalvelio.ui.model;

import com.jalvelio.dto.web.ErrorInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.springframework.web.client.HttpClientErrorException;

public abstract class AbstractUiModel {

	private final ObjectMapper objectMapper;

	protected AbstractUiModel(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	protected ErrorInfo parseErrorInfo(HttpClientErrorException ex) {
		try {
			return objectMapper.readValue(ex.getResponseBodyAsString(), ErrorInfo.class);
		} catch (IOException e) {
			// An unparsable body is replaced by a RuntimeException that holds only the HTTP status
			// text.
			throw new RuntimeException(ex.getStatusText());
		}
	}
}
