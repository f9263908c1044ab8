package com.jalvelio.agentframework.core;

/**
 * Holds the run context of the process. Until one is set, the context is the service context.
 */
public class RunContextProviderImpl {
    private volatile RunContextI context;

    public RunContextI getContext() {
        RunContextI current = context;
        if (current == null) {
            synchronized (this) {
                if (context == null) {
                    context = RunContext.getInstance(RunContextI.Type.SERVICE);
                }
                current = context;
            }
        }
        return current;
    }

    public void setContext(RunContextI context) {
        this.context = context;
    }
}
