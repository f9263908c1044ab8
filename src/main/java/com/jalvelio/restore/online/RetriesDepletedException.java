package com.jalvelio.restore.online;

import java.io.IOException;

/**
 * Every retry of reaching the storage platform failed.
 */
public class RetriesDepletedException extends IOException {
    public RetriesDepletedException() {
        super("retries depleted");
    }
}
