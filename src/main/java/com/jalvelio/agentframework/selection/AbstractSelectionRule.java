package com.jalvelio.agentframework.selection;

/**
 * Base of rules; shown by name.
 */
public abstract class AbstractSelectionRule implements SelectionRule {
    @Override
    public String toString() {
        return getName() + " (" + getDefinition() + ")";
    }
}
