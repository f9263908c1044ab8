package com.talrotro.restart;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Component;

/**
 * Remembers, for the life of the service, that the system must restart before some job can
 * complete, e.g. because an update replaced files that were in use.
 */
@Component
public class RestartPendingToken {
    private final AtomicBoolean required = new AtomicBoolean();

    public void restartRequired() {
        required.set(true);
    }

    public boolean isRequired() {
        return required.get();
    }
}
