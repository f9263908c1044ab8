package com.talrotro.model;

/** Interface for monitoring models for changes */
public interface ModelMonitor {

  /** This method registers a particular model to be monitored */
  void registerModelMonitor(String modelPath, ModelEventFactory eventFactory);

  /** Represents a model event */
  interface ModelChangedEvent {
    /** Returns the name of the model */
    String getModelName();
  }

  /** Factory interface for creating model change events */
  interface ModelEventFactory {
    /**
     * Builds the event passed on when the named model changes.
     */
    ModelChangedEvent createModelChangedEvent(String modelName);
  }
}
