/*
 * Builds the response for endpoints that start a task: 503 when the id is null or empty, otherwise
 * 201 with a Location.
 */
package com.jalvelio.agentservice.web;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

public class TaskUtil
{
	public static ResponseEntity<?> createTaskResponse(final String taskId, final UriComponentsBuilder uriComponentsBuilder)
	{
		if(taskId == null || taskId.isEmpty())
		{
			return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).build();
		}

		// For id abc, the Location path ends in /tasks/abc, resolved on the request's builder, and
		// abc is returned as the plain-text body.
		return ResponseEntity
				.created(uriComponentsBuilder.path("/tasks/{taskId}").buildAndExpand(taskId).toUri())
				.contentType(MediaType.TEXT_PLAIN)
				.body(taskId);
	}
}
