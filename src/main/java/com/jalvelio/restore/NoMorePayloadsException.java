package com.jalvelio.restore;

import java.io.IOException;

/**
 * No further backup holds the payload looked for.
 */
public class NoMorePayloadsException extends IOException {
    public NoMorePayloadsException(String message) {
        super(message);
    }
}
