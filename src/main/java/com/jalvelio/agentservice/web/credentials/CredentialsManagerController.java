/*
 * Exposes REST endpoints under /credentials that hand each request straight to
 * CredentialsManagerService. PUT stores or replaces a credential from the request body, GET by
 * UUID returns the stored model, and DELETE by UUID removes it. The controller holds no state
 * besides the injected service.
 */
package com.jalvelio.agentservice.web.credentials;

import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/credentials")
public class CredentialsManagerController {
	private final CredentialsManagerService credentialsManagerService;

	@Autowired
	public CredentialsManagerController(CredentialsManagerService credentialsManagerService) {
		this.credentialsManagerService = credentialsManagerService;
	}

	@RequestMapping(method = RequestMethod.PUT)
	public void setCredential(@RequestBody CredentialTransferModel credentials)
        throws IOException, NoCredentialPasswordException, NoSuchAlgorithmException {

		// Checked exceptions from the service, including NoCredentialPasswordException, are
		// declared rather than caught, so they go to Spring's exception handling and no body is
		// written here.
		credentialsManagerService.addOrReplaceCredentialsModel(credentials);
	}

	@RequestMapping(path = "{id}", method = RequestMethod.GET)
	public ResponseEntity<?> getCredential(@PathVariable("id") UUID id) {
		Optional<CredentialsModel> credential = credentialsManagerService.getCredentialTransferModel(id);
		// A missing id gets 204 No Content rather than 404, so clients must read an empty 204 as
		// "not found".
		if (credential.isPresent()) {
			return ResponseEntity.ok(credential.get());
		} else {
			return ResponseEntity.noContent().build();
		}
	}

	@RequestMapping(path = "{id}", method = RequestMethod.DELETE)
	public void removeCredential(@PathVariable("id") UUID id) throws IOException, NoSuchAlgorithmException {
		// Success returns no body, and a service exception propagates unchanged.
		credentialsManagerService.removeCredentialModel(id);
	}
}
