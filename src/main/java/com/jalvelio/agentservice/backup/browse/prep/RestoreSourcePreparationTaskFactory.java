/*
 * Creates a preparation task for a backup date and request, with an optional alternate server.
 * Creation may fail with an IOException.
 */
package com.jalvelio.agentservice.backup.browse.prep;

import com.jalvelio.dto.tasks.RestoreSourcePreparationRequest;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;

public interface RestoreSourcePreparationTaskFactory {
  RestoreSourcePreparationTask createTask(Instant date, RestoreSourcePreparationRequest request,
                                          Optional<String> alternateServer) throws IOException;
}
