/*
 * Liveness check under /status: any GET answers 200 with the OK status value as its body, so any
 * response at all shows the web server is up.
 */
package com.jalvelio.agentservice.web;

import io.swagger.v3.oas.annotations.Operation;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/status")
public class StatusController
{
	@Operation(summary = "Status of web server", description = "This will return 200 OK is the web server is running")
	@GetMapping
	public ResponseEntity<HttpStatus> upStatus()
	{
		return ResponseEntity.ok(HttpStatus.OK);
	}
}
