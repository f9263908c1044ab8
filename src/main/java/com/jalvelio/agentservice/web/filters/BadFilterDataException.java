/*
 * Unchecked exception carrying per-field filter validation messages. The constructor rejects an
 * empty map, and getMessage joins every message with the platform line separator.
 */
package com.jalvelio.agentservice.web.filters;

import com.jalvelio.dto.web.FilterField;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.Map;

class BadFilterDataException extends RuntimeException {
	private final Map<FilterField, String> errors;

	BadFilterDataException(Map<FilterField, String> errors) {
		Preconditions.checkArgument(!errors.isEmpty(), "errors must not be empty");
		this.errors = errors;
	}

	public Map<FilterField, String> getErrors() {
		return errors;
	}

	@Override
	public String getMessage() {
		return Joiner.on(System.lineSeparator()).join(errors.values());
	}
}
