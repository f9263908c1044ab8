package com.jalvelio.agentservice.tasks;

import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySession;

/**
 * Adapts a task created by a <code>SimpleTaskBuilderFactory.Builder</code> to an
 * <code>AbstractServiceTask</code> such that it can be placed in the task queue.
 */
public class SimpleLegacyTask extends AbstractLegacyTask {
  protected SimpleLegacyTask(TelemetrySession telemetrySession, SimpleTaskBuilderFactory.Builder simpleTaskBuilder) {
    // create() is called once per adapter, so each instance wraps its own new task, using the same
    // builder's log configuration.
    super(telemetrySession, simpleTaskBuilder.getTaskLogConfiguration(), simpleTaskBuilder.create());
  }
}
