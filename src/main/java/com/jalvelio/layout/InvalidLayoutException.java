/*
 * A checked IOException for layout data that breaks the layout format.
 */
package com.jalvelio.layout;

import java.io.IOException;

public class InvalidLayoutException extends IOException {
    public InvalidLayoutException(String message) {
        super(message);
    }
}
