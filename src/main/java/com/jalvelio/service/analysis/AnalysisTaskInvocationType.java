package com.jalvelio.service.analysis;

/**
 * The analysis task invocation type.
 */
public enum AnalysisTaskInvocationType {
  /**
   * Selects which started event the messenger sends on creation.
   */
  MANUAL,
  AUTO
}
