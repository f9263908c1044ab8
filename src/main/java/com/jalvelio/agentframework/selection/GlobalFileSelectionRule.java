package com.jalvelio.agentframework.selection;

/**
 * A file rule that applies everywhere (e.g. the global exclusions); its matches are not marked
 * as filtered.
 */
public interface GlobalFileSelectionRule extends FileSelectionRule {
}
