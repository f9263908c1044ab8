/*
 * Unchecked exception for actions that need a backup account. Spring's @ResponseStatus maps it to
 * HTTP 403 Forbidden, and its message is looked up in the string resource.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.common.StringResource;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class AccountRequiredException extends RuntimeException {
	public AccountRequiredException(final StringResource strRes) {
		super(strRes.getString("a.backup.account.is.required.for.this.action"));
	}
}
